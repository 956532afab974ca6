/*
 * Drives MainActivity through Phone and checks the sliding menu, the reaction to Wi-Fi turning off
 * and on, and the back key's order of effects: a speak window closes first, then an open menu, and
 * only then does a second press within one second exit. The helpers reuse FindConnectTest's popup,
 * dialog and toast checks, and TvStandIn records what the app sent to the TV.
 */
package com.iflytek.xiri.mobile;

import static com.iflytek.xiri.mobile.FindConnectTest.dialogShown;
import static com.iflytek.xiri.mobile.FindConnectTest.popupTexts;
import static com.iflytek.xiri.mobile.FindConnectTest.popups;
import static com.iflytek.xiri.mobile.FindConnectTest.toastSays;
import static com.iflytek.xiri.mobile.Phone.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.xiri.mobile.util.ScanService;
import com.iflytek.xiri.slidingmenu.lib.SlidingMenu;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.TvStandIn;

/** The sliding menu, Wi-Fi changes and the back key on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static void back(MainActivity main) {
		// Only the down action is sent; the screen is expected to act on it without waiting for an
		// up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Sets the Wi-Fi manager's state and sends the matching broadcast, so code that reads either
	 * sees the same value.
	 */
	private static void wifi(MainActivity main, boolean on) {
		((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
		main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
	}

	@Test
	public void settingsButtonSlidesMenuInAndBackClosesIt() {
		try (Phone phone = new Phone()) {
			phone.start();
			SlidingMenu menu = phone.main.getSlidingMenu();
			View find = phone.main.findViewById(R.id.silde_finddevices);
			assertFalse(find.isShown());
			phone.main.findViewById(R.id.btn_setting).performClick();
			assertTrue(menu.isMenuShowing());
			// A condition that is never true turns this into a plain 400 ms wait, giving the menu
			// time to slide in before its list is checked as shown.
			Wait.until(400, () -> false);
			View list = (View) find.getParent();
			assertTrue(list.isShown());
			// The menu's visible texts in order, gathered depth-first by Screen.texts.
			assertEquals(Arrays.asList("查找设备", "截屏", "设置", "关于"), Screen.texts(list));
			back(phone.main);
			assertFalse(menu.isMenuShowing());
			assertFalse(phone.main.isFinishing());
			// Closing the menu must not count as the first of the two exit presses.
			assertFalse(toastSays("再按一次退出"));
		}
	}

	@Test
	public void wifiOffDisconnectsAndWifiOnReconnects() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("TV");
			wifi(phone.main, false);
			// The no-network message must appear within 2 s, and at the same time the title falls
			// back to the app's name and the connection is gone.
			assertTrue(Wait.until(2000, () -> popupTexts().contains(Arrays.asList("网络未连接\n请打开Wi-Fi并与电视连到同一网络"))));
			assertEquals("星河电视助手", phone.title());
			assertNull(RemoteVAF.getConnectedTVInfo());
			assertFalse(dialogShown());
			// Clears what the TV recorded so far, so the init checked below can only come from the
			// reconnect.
			tv.clear();
			wifi(phone.main, true);
			// Turning Wi-Fi back on must take the no-network popup away within 500 ms.
			assertTrue(Wait.until(500, () -> popups().isEmpty()));
			// The saved TV answers the probe sent to its address; after the 1 s window the phone connects to it.
			assertTrue(Wait.until(3000, () -> "TV".equals(phone.title()) && RemoteVAF.getConnectedTVInfo() != null));
			assertNotNull(tv.waitFor("init", 100));
			assertFalse(dialogShown());
		}
	}

	@Test
	public void backClosesSpeakWindowThenMenuThenExitsOnSecondPress() throws Exception {
		// Static state survives between Robolectric tests, so it is set here before the activity
		// starts.
		ScanService.isLXControl = false;	// the phone is not driven by a smart-home app
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("TV");
			touch(phone.main.findViewById(R.id.btn_mic), MotionEvent.ACTION_DOWN);
			assertTrue(Wait.until(2000, () -> popupTexts().contains(Arrays.asList("说完请松手"))));
			back(phone.main);
			assertTrue(popups().isEmpty());
			// Closing the speak window sends two commands: a key press and a cancel.
			assertTrue(Wait.until(2000, () -> tv.received("sendkey").size() == 1 && tv.received("cancel").size() == 1));
			// 4 is Android's KEYCODE_BACK, so the back key is also passed on to the TV.
			assertTrue(tv.received("sendkey").get(0).contains("\"key\":\"4\""));

			phone.main.findViewById(R.id.btn_setting).performClick();
			back(phone.main);
			assertFalse(phone.main.getSlidingMenu().isMenuShowing());
			assertFalse(toastSays("再按一次退出"));

			// With the menu already closed, this is the first press of the exit pair.
			back(phone.main);
			assertTrue(toastSays("再按一次退出"));
			// After more than 1 s a press asks again.
			Wait.until(1200, () -> false);
			// Clears the toast record so the next check sees only a toast from the new press.
			ShadowToast.reset();
			back(phone.main);
			assertTrue(toastSays("再按一次退出"));
			assertFalse(phone.main.isFinishing());
			// Second press inside the window: the activity finishes.
			back(phone.main);
			assertTrue(phone.main.isFinishing());
		}
	}
}
