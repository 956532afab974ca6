/*
 * Exercises push-to-talk from the mic button to the TV. Touches on btn_mic drive MainActivity, and
 * a hold past 600 ms opens the speak window and starts a session. SpeechRecognizer is primed
 * beforehand, with words through speak or an error through fail. The TvStandIn records each
 * command the phone sends: start, onReging, onResult, onError, showhelp, cancel and sendkey. Wait
 * drives the main looper so the delayed window and the network threads both move on. The tests
 * check the window text and the JSON the TV received.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechRecognizer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.TvStandIn;

/** Push to talk on the mic button, through MainActivity and RemoteVAF to the TV. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/** The text of the speak window while it is open, else null. */
	static String speakWindow() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView text = w == null ? null : (TextView) w.getContentView().findViewById(R.id.window_speak_text);
		// Yields null when there is no popup, the popup has no speak text, or the window has
		// closed, so callers can wait on null as "closed".
		return text == null || !w.isShowing() ? null : text.getText().toString();
	}

	/** Holds the mic until the speak window opens (600 ms, so a real hold), then lets go. */
	static void hold(View mic) {
		Phone.touch(mic, MotionEvent.ACTION_DOWN);
		// Taken right after the press, to measure how long the window took to open.
		long down = SystemClock.uptimeMillis();
		assertTrue(Wait.until(3000, () -> "说完请松手".equals(speakWindow())));
		// Proves the window opens on a delay, not on the touch itself.
		assertTrue(SystemClock.uptimeMillis() - down >= 600);
		Phone.touch(mic, MotionEvent.ACTION_UP);
	}

	static JSONObject last(TvStandIn tv, String cmd) throws Exception {
		List<String> got = tv.received(cmd);
		// Parses the last command of that name; throws if none was received.
		return new JSONObject(got.get(got.size() - 1));
	}

	@Test
	public void holdMicSendsSpokenWordsToTv() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			View mic = phone.main.findViewById(R.id.btn_mic);
			// Primes the recognizer's answer before the hold starts.
			SpeechRecognizer.speak("播放 新闻");
			hold(mic);
			// After release the window switches to its recognizing text and stays until a result
			// arrives.
			assertEquals("正在识别", speakWindow());
			assertTrue(Wait.until(3000, () -> !tv.received("onResult").isEmpty() && speakWindow() == null));
			JSONObject start = last(tv, "start");
			assertTrue(start.getBoolean("startrec"));
			assertEquals(1, tv.received("onReging").size());
			JSONObject result = last(tv, "onResult");
			assertEquals("播放 新闻", result.getString("NLP2"));
			// The result must belong to the same session as the start that opened it.
			assertEquals(start.getInt("talkid"), result.getInt("talkid"));
		}
	}

	@Test
	public void shortTapAsksToHoldAndNoConnectionAsksToConnect() throws Exception {
		try (Phone phone = new Phone()) {
			phone.start();
			View mic = phone.main.findViewById(R.id.btn_mic);
			Phone.touch(mic, MotionEvent.ACTION_DOWN);
			// Without a connected TV the press only shows a toast.
			assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());
		}
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			View mic = phone.main.findViewById(R.id.btn_mic);
			Phone.touch(mic, MotionEvent.ACTION_DOWN);
			// Down then up at once, well under the 600 ms a hold needs.
			Phone.touch(mic, MotionEvent.ACTION_UP);
			assertEquals("请按住语音键说话", ShadowToast.getTextOfLatestToast());
			// A short tap also asks the TV to show its help.
			assertTrue(Wait.until(3000, () -> !tv.received("showhelp").isEmpty()));
			// The window that would open at 600 ms stays shut.
			Wait.until(800, () -> false);
			assertNull(speakWindow());
			// No session began, so the TV never heard that recognition was running.
			assertTrue(tv.received("onReging").isEmpty());
		}
	}

	@Test
	public void shortTapLeavesMicOffWhenTvDoesNotAnswerStart() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.tv("客厅");
			tv.startParaInInit = true;
			phone.start();
			assertTrue(Wait.until(15000, () -> com.iflytek.vaf.mobie.RemoteVAF.getConnectedTVInfo() != null));
			// This TV leaves "start" unanswered: the phone's own start after 500 ms listens.
			tv.answering = false;
			View mic = phone.main.findViewById(R.id.btn_mic);
			Phone.tap(mic);
			// 800 ms of looper time lets the phone's own delayed start run and settle before the
			// real hold.
			Wait.until(800, () -> false);
			SpeechRecognizer.speak("播放 新闻");
			hold(mic);
			assertTrue(Wait.until(3000, () -> !tv.received("onResult").isEmpty()));
			assertEquals("播放 新闻", last(tv, "onResult").getString("NLP2"));
		}
	}

	@Test
	public void nothingSpokenOrRecognizerErrorsReachTvAsCodes() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			View mic = phone.main.findViewById(R.id.btn_mic);
			hold(mic);
			assertTrue(Wait.until(3000, () -> !tv.received("onError").isEmpty() && speakWindow() == null));
			// With nothing primed, the recognizer reports no speech, which goes to the TV as code
			// 3.
			assertEquals(3, last(tv, "onError").getInt("errcode"));
			assertTrue(tv.received("onResult").isEmpty());
			// SDK error code -> code sent to the TV: network range and list, no speech, the rest.
			int[][] codes = {{10250, 1}, {10118, 3}, {20008, 3}, {10200, 2}};
			for (int[] code : codes) {
				// clear empties the TV's log, so last() sees only this round's error.
				tv.clear();
				SpeechRecognizer.fail(new SpeechError(code[0], "error " + code[0]));
				hold(mic);
				assertTrue(Wait.until(3000, () -> !tv.received("onError").isEmpty() && speakWindow() == null));
				JSONObject error = last(tv, "onError");
				// The SDK code is the assertion message, so a failure names the code that broke.
				assertEquals("code " + code[0], code[1], error.getInt("errcode"));
				// errtype carries the raw SDK code, as in 10250 sent next to errcode 1.
				assertEquals(code[0], error.getInt("errtype"));
			}
		}
	}

	@Test
	public void tvCancelEndsSessionAndWindowClosesAfter5s() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			View mic = phone.main.findViewById(R.id.btn_mic);
			SpeechRecognizer.speak("播放 新闻");
			Phone.touch(mic, MotionEvent.ACTION_DOWN);
			assertTrue(Wait.until(3000, () -> "说完请松手".equals(speakWindow())));
			// The TV cancels while the mic is still held.
			tv.send("{\"cmd\":\"cancel\"}");
			// Half a second lets the cancel reach the phone before the release.
			Wait.until(500, () -> false);
			Phone.touch(mic, MotionEvent.ACTION_UP);
			// The words are dropped; the waiting window closes itself after 5 s and backs out.
			assertEquals("正在识别", speakWindow());
			long up = SystemClock.uptimeMillis();
			assertTrue(Wait.until(7000, () -> speakWindow() == null));
			// Measured from release, closing takes at least 5000 ms.
			assertTrue(SystemClock.uptimeMillis() - up >= 5000);
			assertTrue(tv.received("onResult").isEmpty());
			assertTrue(Wait.until(2000, () -> !tv.received("cancel").isEmpty()));
			// After the window closes, the phone's first sendkey carries key 4, Android's
			// KEYCODE_BACK.
			assertEquals("4", new JSONObject(tv.received("sendkey").get(0)).getString("key"));
		}
	}
}
