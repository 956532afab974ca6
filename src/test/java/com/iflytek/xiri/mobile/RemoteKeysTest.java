/*
 * Checks that the on-screen remote keys and the phone's volume keys reach the connected TV as
 * Android key codes, together with the press images they show. keys() reduces the TV's recorded
 * sendkey commands to their codes in arrival order, and resId() reads which resource a background
 * was made from. One test checks hold-to-repeat timing, one the full key sequence including volume
 * and mute, one what happens without a TV, and one that volume keys go to the TV only after the
 * settings screen returns that choice. Codes: 19 up, 23 centre, 4 back, 82 menu, 3 home, 24 and 25
 * volume, 164 mute.
 */
package com.iflytek.xiri.mobile;

import static com.iflytek.xiri.mobile.FindConnectTest.inPopup;
import static com.iflytek.xiri.mobile.Phone.tap;
import static com.iflytek.xiri.mobile.FindConnectTest.toastSays;
import static com.iflytek.xiri.mobile.Phone.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.TvStandIn;

/** The on-screen keys and the phone's volume keys drive the connected TV. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

	/** The key codes the TV received in sendkey commands, in order. */
	static List<String> keys(TvStandIn tv) {
		List<String> out = new ArrayList<String>();
		for (String cmd : tv.received("sendkey")) {
			// The regex keeps only the digits of the key field; a command with no key field stays
			// unchanged, since replaceAll with no match returns the whole string.
			out.add(cmd.replaceAll(".*\"key\":\"(\\d+)\".*", "$1"));
		}
		return out;
	}

	static int resId(Drawable d) {
		// Works only for drawables Robolectric built from a resource id; it is how the pad's
		// pressed image is identified.
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void heldArrowRepeatsEvery200msUntilReleased() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("TV");
			View up = phone.main.findViewById(R.id.btn_key_up);
			View pad = phone.main.findViewById(R.id.layout_key_bg);
			long down = SystemClock.uptimeMillis();
			touch(up, MotionEvent.ACTION_DOWN);
			// Pressing an arrow changes the whole pad's background, not the button's own.
			assertEquals(R.drawable.director_up, resId(pad.getBackground()));
			// Five keys: one at once and one each 200 ms after, so the fifth is due at about 800
			// ms.
			assertTrue(Wait.until(3000, () -> keys(tv).size() >= 5));
			long held = SystemClock.uptimeMillis() - down;
			touch(up, MotionEvent.ACTION_UP);
			assertEquals(R.drawable.director_normal, resId(pad.getBackground()));
			// The first at once, then one every 200 ms of the phone's clock.
			assertTrue("held " + held, held >= 800 && held < 1400);
			// 300 ms lets any key already sent arrive; the count must then stay the same for
			// another 600 ms, proving release stopped the repeat.
			Wait.until(300, () -> false);
			int sent = keys(tv).size();
			Wait.until(600, () -> false);
			assertEquals(sent, keys(tv).size());
			// A set of the codes has to be exactly {19}: only the up key was sent while it was
			// held.
			assertEquals(Arrays.asList("19"), new ArrayList<String>(new java.util.HashSet<String>(keys(tv))));
		}
	}

	@Test
	public void keysReachTvWithTheirCodes() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("TV");
			int volume = tv.volume;
			View ok = phone.main.findViewById(R.id.btn_key_ok);
			touch(ok, MotionEvent.ACTION_DOWN);
			assertTrue(phone.main.findViewById(R.id.layout_ok).isSelected());
			touch(ok, MotionEvent.ACTION_UP);
			assertFalse(phone.main.findViewById(R.id.layout_ok).isSelected());
			tap(phone.main.findViewById(R.id.btn_return));
			tap(phone.main.findViewById(R.id.btn_menu));
			View home = phone.main.findViewById(R.id.btn_key_home);
			touch(home, MotionEvent.ACTION_DOWN);
			assertEquals(R.drawable.home_btn_press, resId(phone.main.findViewById(R.id.layout_home).getBackground()));
			touch(home, MotionEvent.ACTION_UP);
			assertEquals(R.drawable.home_btn, resId(phone.main.findViewById(R.id.layout_home).getBackground()));
			// Four separate keys: ok, return, menu and home, each sent once per tap.
			assertTrue(Wait.until(2000, () -> keys(tv).size() == 4));

			View louder = phone.main.findViewById(R.id.btn_voice_inc);
			touch(louder, MotionEvent.ACTION_DOWN);
			assertEquals(R.drawable.voice_inc_down_bg,
					resId(phone.main.findViewById(R.id.layout_voice_bg).getBackground()));
			assertTrue(Wait.until(2000, () -> tv.volume > volume));
			touch(louder, MotionEvent.ACTION_UP);
			Wait.until(400, () -> false);
			// One tap, one step.
			assertEquals(volume + 1, tv.volume);
			View softer = phone.main.findViewById(R.id.btn_voice_dec);
			touch(softer, MotionEvent.ACTION_DOWN);
			assertTrue(Wait.until(2000, () -> tv.volume <= volume));
			touch(softer, MotionEvent.ACTION_UP);
			Wait.until(400, () -> false);
			assertEquals(volume, tv.volume);
			// Held, it repeats.
			touch(louder, MotionEvent.ACTION_DOWN);
			assertTrue(Wait.until(2000, () -> tv.volume >= volume + 3));
			touch(louder, MotionEvent.ACTION_UP);
			tap(phone.main.findViewById(R.id.btn_mute));
			assertTrue(Wait.until(2000, () -> tv.muted));
			// Only the first nine are fixed: the held volume key may add more 24s before the mute,
			// whose 164 comes last.
			assertEquals(Arrays.asList("23", "4", "82", "3", "24", "25", "24", "24", "24"), keys(tv).subList(0, 9));
			assertEquals("164", keys(tv).get(keys(tv).size() - 1));

			tap(phone.main.findViewById(R.id.btn_shutdown));
			// The shutdown button sends its own poweroff command, not a key code.
			assertTrue(Wait.until(2000, () -> !tv.received("poweroff").isEmpty()));
		}
	}

	@Test
	public void withoutTvKeysAskToConnectFirst() throws Exception {
		try (Phone phone = new Phone()) {
			phone.start();
			tap(phone.main.findViewById(R.id.btn_key_up));
			assertTrue(toastSays("请先连接设备"));
			org.robolectric.shadows.ShadowToast.reset();
			tap(phone.main.findViewById(R.id.btn_voice_inc));
			assertTrue(toastSays("请先连接设备"));
			// Home and the app list open the no-device window instead.
			tap(phone.main.findViewById(R.id.btn_key_home));
			assertTrue(inPopup(R.id.window_dev_text).isShown());
			assertEquals("找不到设备\n请检查设备连接后重试！",
					((android.widget.TextView) inPopup(R.id.window_dev_text)).getText().toString());
			tap(phone.main.findViewById(R.id.btn_key_applist));
			// The app list starts no activity while there is no TV; the no-device window shows
			// instead.
			assertNull(shadowOf(phone.main).getNextStartedActivity());
			assertTrue(inPopup(R.id.window_dev_text).isShown());
		}
	}

	@Test
	public void phoneVolumeKeysGoToTvOnlyWhenSettingSaysTv() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("TV");
			// By default the volume keys stay with the phone: the screen leaves them to the
			// window's own volume handling, which changes the phone's volume.
			assertFalse(phone.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
			Wait.until(300, () -> false);
			assertTrue(keys(tv).isEmpty());
			// The settings screen returns the TV as the volume target.
			phone.main.findViewById(R.id.silde_setting).performClick();
			Intent settings = shadowOf(phone.main).getNextStartedActivity();
			// The settings screen is started with the current choice, which starts as the phone.
			assertEquals("volPhone", settings.getStringExtra("volEffect"));
			// Delivers the settings screen's result to the main activity as if that screen had
			// finished with result code 1 and these extras.
			shadowOf(phone.main).receiveResult(settings, 1,
					new Intent().putExtra("keyEffect", "voice").putExtra("volEffect", "volTV"));
			phone.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			phone.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			// Up then down arrive as 24 then 25, in the order sent.
			assertTrue(Wait.until(2000, () -> keys(tv).equals(Arrays.asList("24", "25"))));
		}
	}

	@Test
	public void keyMethodsWorkRightAfterTheKeyUtilIsMade() {
		// Passes as long as neither call throws on a KeyUtil nothing else has set up.
		com.iflytek.xiri.mobile.util.KeyUtil keys = new com.iflytek.xiri.mobile.util.KeyUtil();
		keys.keyUPPress(false);
		keys.release();
	}
}
