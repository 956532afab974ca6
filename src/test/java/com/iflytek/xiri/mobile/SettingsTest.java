/*
 * Drives the settings screens end to end under Robolectric: a tap on the settings entry in
 * MainActivity's sliding menu starts SettingActivity for a result, and that activity starts
 * KeyEffectActivity for a result in turn. open and back act as the system does. open builds the
 * asked-for activity from the recorded intent, and back feeds the finished activity's code and
 * data to its caller. Each test then touches the main screen's OK key or volume keys to see the
 * choices take effect. The first test opens a second Phone to show the choices hold after a
 * restart.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVibrator;

import tv.TvStandIn;

/** Settings from the sliding menu, key feedback picked in KeyEffectActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Starts the activity the caller asked for, as the system does. */
	static <T extends Activity> T open(Class<T> cls, IntentForResult asked) {
		// Fails early if the click launched some other activity, because buildActivity would
		// otherwise build cls from a foreign intent without complaint.
		assertEquals(cls.getName(), asked.intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the returned activity has
		// its views laid out and ready for clicks.
		return Robolectric.buildActivity(cls, asked.intent).setup().get();
	}

	/** Hands a finished activity's result to the one that started it. */
	static void back(Activity caller, IntentForResult asked, Activity done) {
		// A result only counts once the activity finishes, so this catches a back path that never
		// called finish.
		assertTrue(done.isFinishing());
		// receiveResult matches the caller's pending request by the original intent, then calls
		// its onActivityResult with the finished activity's code and data.
		shadowOf(caller).receiveResult(asked.intent, shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
	}

	/**
	 * The Robolectric shadow of this service records each vibrate pattern, so a test can read what
	 * a key press asked for.
	 */
	static Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	static String tip(Activity setting) {
		// SettingActivity refreshes this summary under the key-feedback row from the result
		// KeyEffectActivity returns.
		return ((TextView) setting.findViewById(R.id.set_key_effect_tip)).getText().toString();
	}

	@Test
	public void vibratorAndTvVolumeComeBackAndSurviveARestart() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("Living");
			MainActivity main = phone.main;
			// The settings entry lives inside the sliding menu, so the menu is opened first.
			main.findViewById(R.id.btn_setting).performClick();
			main.getSlidingMenu().findViewById(R.id.silde_setting).performClick();
			// This both returns and removes the recorded start, so it is read once per launch.
			IntentForResult toSetting = shadowOf(main).getNextStartedActivityForResult();
			SettingActivity setting = open(SettingActivity.class, toSetting);
			// Defaults on a fresh install: the first feedback label, with the volume-key switch
			// not selected.
			assertEquals("声音", tip(setting));
			assertFalse(setting.findViewById(R.id.switch_replace_btn).isSelected());

			setting.findViewById(R.id.set_key_effect_relayout).performClick();
			IntentForResult toEffect = shadowOf(setting).getNextStartedActivityForResult();
			KeyEffectActivity effect = open(KeyEffectActivity.class, toEffect);
			// The tick marks the current choice; picking vibration moves the tick and hides the
			// old one.
			assertEquals(View.VISIBLE, effect.findViewById(R.id.voice_tick).getVisibility());
			effect.findViewById(R.id.vibrator_layout).performClick();
			assertEquals(View.VISIBLE, effect.findViewById(R.id.vibrator_tick).getVisibility());
			assertEquals(View.INVISIBLE, effect.findViewById(R.id.voice_tick).getVisibility());
			// effect_back finishes the activity with the choice as its result; only after that can
			// back() deliver it.
			effect.findViewById(R.id.effect_back).performClick();
			back(setting, toEffect, effect);
			assertEquals("振动", tip(setting));

			setting.findViewById(R.id.switch_replace_btn).performClick();
			assertTrue(setting.findViewById(R.id.switch_replace_btn).isSelected());
			setting.findViewById(R.id.setting_back).performClick();
			// The back button of the settings screen finishes with result code 1, which reaches
			// MainActivity through back().
			assertEquals(1, shadowOf(setting).getResultCode());
			back(main, toSetting, setting);

			// A key press now vibrates 70 ms.
			Phone.touch(main.findViewById(R.id.btn_key_ok), MotionEvent.ACTION_DOWN);
			// Pattern {0, 70} means no delay, then 70 ms on.
			assertArrayEquals(new long[] { 0, 70 }, shadowOf(vibrator()).getPattern());
			Phone.touch(main.findViewById(R.id.btn_key_ok), MotionEvent.ACTION_UP);
			// The phone's volume keys now go to the TV.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			// Keys go out on real network threads, so Wait drives the looper until the TV logs a
			// sendkey whose payload holds the quoted key code, "24" for volume up.
			assertTrue(Wait.until(3000, () -> tv.received("sendkey").stream()
					.anyMatch(s -> s.contains("\"" + KeyEvent.KEYCODE_VOLUME_UP + "\""))));
		}

		// Both choices are kept in preferences: a new start uses them.
		try (Phone phone = new Phone()) {
			// A second Phone sees only what the first one stored; no setting is touched through
			// the screens here.
			TvStandIn tv = phone.connected("Living");
			phone.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			assertTrue(tv.waitFor("sendkey", 3000).contains("\"" + KeyEvent.KEYCODE_VOLUME_DOWN + "\""));
			// Clears the pattern left by the first Phone, so the next check proves that this start
			// vibrates on its own.
			ShadowVibrator.reset();
			Phone.touch(phone.main.findViewById(R.id.btn_key_ok), MotionEvent.ACTION_DOWN);
			assertArrayEquals(new long[] { 0, 70 }, shadowOf(vibrator()).getPattern());
		}
	}

	@Test
	public void noneShowsItsLabelAndKeysStayQuiet() throws Exception {
		try (Phone phone = new Phone()) {
			MainActivity main = phone.start();
			main.findViewById(R.id.btn_setting).performClick();
			main.getSlidingMenu().findViewById(R.id.silde_setting).performClick();
			IntentForResult toSetting = shadowOf(main).getNextStartedActivityForResult();
			SettingActivity setting = open(SettingActivity.class, toSetting);
			setting.findViewById(R.id.set_key_effect_relayout).performClick();
			IntentForResult toEffect = shadowOf(setting).getNextStartedActivityForResult();
			KeyEffectActivity effect = open(KeyEffectActivity.class, toEffect);
			effect.findViewById(R.id.none_layout).performClick();
			// The hardware back key reports the choice like the back button.
			effect.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			back(setting, toEffect, effect);
			assertEquals("无", tip(setting));
			// The hardware back key also ends SettingActivity, so back() can hand its result to
			// MainActivity.
			setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			back(main, toSetting, setting);

			ShadowVibrator.reset();
			Phone.touch(main.findViewById(R.id.btn_key_ok), MotionEvent.ACTION_DOWN);
			Phone.touch(main.findViewById(R.id.btn_key_ok), MotionEvent.ACTION_UP);
			// Both the down and the up touch are sent, and with the none choice neither of them
			// starts the vibrator.
			assertFalse(shadowOf(vibrator()).isVibrating());
		}
	}
}
