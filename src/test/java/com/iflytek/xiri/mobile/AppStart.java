package com.iflytek.xiri.mobile;

import static com.iflytek.xiri.mobile.Phone.tap;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.TvStandIn;

/**
 * The README's start command (mvn -q test -Pstart): Robolectric plays the host's part, starts
 * the manifest's launcher intent and prints what the screen shows. Behind Welcome's refusal it
 * then starts a TV stand-in and the main screen, which finds and connects to the TV; a few keys
 * are pressed and the screen and what the TV received are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Activity welcome = WelcomeTest.launch();
		System.out.println(Screen.describe(welcome));
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("Living room");
			for (int id : new int[] {R.id.btn_key_up, R.id.btn_key_ok, R.id.btn_voice_inc}) {
				tap(phone.main.findViewById(id));
			}
			// An always-false wait pauses for 1 s so the taps' commands reach the TV before
			// anything is printed.
			Wait.until(1000, () -> false);
			System.out.println(Screen.describe(phone.main) + "\n  popups: " + FindConnectTest.popupTexts());
			StringBuilder got = new StringBuilder("TV " + tv.name + " received:");
			for (String cmd : tv.received()) {
				// This line is left out so that only command traffic is printed.
				if (!cmd.equals("hi tv")) {
					got.append("\n  ").append(cmd);
				}
			}
			System.out.println(got + "\n  volume now " + tv.volume);
			// Push to talk: the mic held while the recognizer stand-in hears two words.
			tv.clear();
			com.iflytek.speech.SpeechRecognizer.speak("播放 新闻");
			VoiceTest.hold(phone.main.findViewById(R.id.btn_mic));
			Wait.until(3000, () -> !tv.received("onResult").isEmpty());
			System.out.println("Voice: TV " + tv.name + " received:\n  " + String.join("\n  ", tv.received()));
		}
	}
}
