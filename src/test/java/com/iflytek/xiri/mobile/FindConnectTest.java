package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.xiri.mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.TvStandIn;

/** MainActivity finds the TVs on start and connects to one of them. */
@RunWith(RobolectricTestRunner.class)
public class FindConnectTest {

	/** The popup windows shown over the activity (device window, error window, speak window). */
	static List<View> popups() {
		List<View> out = new ArrayList<View>();
		// WindowManagerGlobal lists every window in the process, including the activity's own;
		// keeping TYPE_APPLICATION_PANEL, the type PopupWindow uses by default, leaves out the
		// activity window and dialogs.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v.isShown() && v.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) v.getLayoutParams()).type
							== WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
				out.add(v);
			}
		}
		return out;
	}

	/** What the shown popups say, one list of texts each. */
	static List<List<String>> popupTexts() {
		List<List<String>> out = new ArrayList<List<String>>();
		for (View v : popups()) {
			out.add(Screen.texts(v));
		}
		return out;
	}

	/** A view of the first shown popup that has it. */
	static View inPopup(int id) {
		for (View v : popups()) {
			if (v.findViewById(id) != null) {
				// Returns the view from the first popup that holds it, or null when none does, so
				// callers wait for a non-null result.
				return v.findViewById(id);
			}
		}
		return null;
	}

	static boolean toastSays(String text) {
		// The latest toast is checked first, so no toast at all yields false.
		return ShadowToast.getLatestToast() != null && text.equals(ShadowToast.getTextOfLatestToast());
	}

	static boolean dialogShown() {
		return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
	}

	@Test
	public void noTvShowsNoDeviceViewWithHelpLink() {
		try (Phone phone = new Phone()) {
			phone.start();
			// While searching: the spinning image.
			View finding = inPopup(R.id.window_dev_finding);
			assertTrue(finding.isShown());
			// An attached animation means the search image is spinning.
			assertNotNull(finding.getAnimation());
			assertTrue(Wait.until(8000, () -> popupTexts().contains(
					Arrays.asList("找不到设备\n请检查设备连接后重试！", "查看帮助", "重新搜索"))));
		}
	}

	@Test
	public void oneTvConnectsAtOnce() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.tv("客厅里的大屏幕电视");
			phone.start();
			// The title is cut to the first six Chinese characters.
			assertTrue(Wait.until(8000, () -> "客厅里的大屏...".equals(phone.title())));
			assertTrue(Wait.until(2000, () -> toastSays("客厅里的大屏幕电视已连接")));
			assertTrue(popups().isEmpty());
			assertTrue(Wait.until(2000, () -> tv.address.equals(MyUtil.readCache(phone.main))));
			// The TV's volume is asked once connected.
			assertNotNull(tv.waitFor("volume", 2000));
			// With a single TV none is asked to show a number; finddevice is sent only when there
			// is a list.
			assertTrue(tv.received("finddevice").isEmpty());
		}
	}

	@Test
	public void silentTvGetsFiveInitsAndInitWithoutManifestConnects() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.tv("TV");
			tv.answering = false;
			phone.start();
			// Up to 15 s for five init attempts; the 2 s pause that follows proves that no sixth
			// attempt is sent.
			assertTrue(Wait.until(15000, () -> tv.received("init").size() == 5));
			Wait.until(2000, () -> false);
			assertEquals(5, tv.received("init").size());
			// A late answer still connects, also from a TV that sends no manifest.
			tv.send("{\"cmd\":\"init\",\"deviceid\":\"{}\",\"tvchannel\":\"c\"}");
			assertTrue(Wait.until(3000, () -> "TV".equals(phone.title())
					&& com.iflytek.vaf.mobie.RemoteVAF.getConnectedTVInfo() != null));
		}
	}

	@Test
	public void severalTvsGiveNumberedListAndRowTapConnects() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn bedroom = phone.tv("Bedroom");
			TvStandIn silent = phone.tv("Silent");
			// Sorted by the number in the last octet, so .10 comes last.
			TvStandIn study = new TvStandIn("Study", "127.0.0.10").start();
			phone.tvs.add(study);
			silent.answering = false;
			phone.start();
			assertTrue(Wait.until(8000, () -> inPopup(R.id.find_window_list) != null
					&& inPopup(R.id.find_window_list).isShown()));
			ListView list = (ListView) inPopup(R.id.find_window_list);
			// A short pause so all rows are bound before their texts are read.
			Wait.until(200, () -> false);
			assertEquals(Arrays.asList("1", "Bedroom(127.0.0.2)", "2", "Silent(127.0.0.3)", "3", "Study(127.0.0.10)",
					"没有找到您的电视？查看帮助"), Screen.texts(list));
			assertEquals("扫描完毕", ((TextView) inPopup(R.id.window_dev_title_text)).getText().toString());
			// Each TV shows its number.
			assertTrue(Wait.until(3000, () -> "1".equals(bedroom.shownNumber) && "2".equals(silent.shownNumber)
					&& "3".equals(study.shownNumber)));
			// Each TV is asked once to show its number.
			assertEquals(1, bedroom.received("finddevice").size());

			// A TV that never answers init: the tap times out after 5 s.
			Phone.tap(list.getChildAt(1));
			assertEquals("连接中...", ((TextView) inPopup(R.id.window_dev_title_text)).getText().toString());
			assertTrue(Wait.until(7000, () -> toastSays("连接超时！")));
			assertNotNull(silent.waitFor("init", 100));
			// After the timeout the window returns to scanning, and the title still shows no
			// connected TV.
			assertEquals("扫描中...", ((TextView) inPopup(R.id.window_dev_title_text)).getText().toString());
			assertEquals("星河电视助手", phone.title());

			Phone.tap(list.getChildAt(2));
			assertTrue(Wait.until(5000, () -> "Study".equals(phone.title())));
			assertTrue(Wait.until(2000, () -> toastSays("Study已连接")));
			assertTrue(popups().isEmpty());
			assertTrue(Wait.until(2000, () -> study.address.equals(MyUtil.readCache(phone.main))));
			assertNotNull(study.waitFor("volume", 2000));
			// Bedroom never receives init because it was never chosen.
			assertTrue(bedroom.received("init").isEmpty());
		}
	}

	@Test
	public void lostConnectionBringsReconnectDialogWhichReconnectsOnceTheTvIsBack() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("TV");
			tv.close();
			// The lost connection shows on the next send, once the phone has seen the socket close.
			View ok = phone.main.findViewById(R.id.btn_key_ok);
			// Up to ten taps at 300 ms each, because the phone notices the closed socket only on a
			// later send.
			for (int i = 0; i < 10 && !dialogShown(); i++) {
				Phone.tap(ok);
				Wait.until(300, FindConnectTest::dialogShown);
			}
			assertTrue(dialogShown());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("设备连接已经断开！", shadowOf(dialog).getMessage().toString());
			assertEquals("星河电视助手", phone.title());
			assertFalse(phone.main.findViewById(R.id.btn_state).isSelected());
			assertNull(com.iflytek.vaf.mobie.RemoteVAF.getConnectedTVInfo());

			// The saved TV is still off: after the 1 s window the dialog comes back.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Wait.until(100, () -> !dialogShown()));
			assertTrue(Wait.until(2000, FindConnectTest::dialogShown));
			// Back on, it answers the probe to its address and the phone connects to it.
			TvStandIn back = new TvStandIn("TV", tv.address).start();
			phone.tvs.add(back);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Wait.until(3000, () -> "TV".equals(phone.title())
					&& com.iflytek.vaf.mobie.RemoteVAF.getConnectedTVInfo() != null));
			assertNotNull(back.waitFor("init", 100));
			assertFalse(dialogShown());
		}
	}
}
