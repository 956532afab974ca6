package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.TvStandIn;

/** The TV's apps in APPListActivity, opened from MainActivity's app-list button. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	/** The package the list treats as the TV's own app (APPListActivity's long-press menu). */
	static final String TV_APP = "com.iflytek.xiri";

	/** Connects to a TV holding a user app, a system app and the TV's own app. */
	static TvStandIn tv(Phone phone) throws Exception {
		TvStandIn tv = phone.connected("客厅");
		// Cleared first so that only these three apps exist on the TV; the tests compare the grid
		// against exactly these names in this order.
		tv.apps.clear();
		// Settings is the only entry with true, the system app, which the uninstall test relies on
		// to get an unclickable uninstall entry.
		tv.apps.addAll(Arrays.asList(new TvStandIn.App("Video", "com.example.video", false),
				new TvStandIn.App("Settings", "com.example.settings", true),
				new TvStandIn.App("TV Helper", TV_APP, false)));
		return tv;
	}

	/** Taps the app-list button and starts the activity it asks for, as the system would. */
	static APPListActivity open(Phone phone) {
		View button = phone.main.findViewById(R.id.btn_key_applist);
		Phone.touch(button, MotionEvent.ACTION_DOWN);
		Phone.touch(button, MotionEvent.ACTION_UP);
		// Robolectric only records started activities, so the recorded intent is checked and then
		// used to build the activity; any extras MainActivity added, such as the tab to show,
		// reach it this way.
		Intent intent = shadowOf(phone.main).getNextStartedActivity();
		assertEquals(APPListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(APPListActivity.class, intent).setup().get();
	}

	static GridView grid(APPListActivity apps) {
		return (GridView) apps.findViewById(R.id.applist_grid);
	}

	/** The names the grid shows, waiting up to 5 s for these ones. */
	static List<String> names(APPListActivity apps, String... expected) {
		List<String> want = Arrays.asList(expected);
		// The result of the wait is ignored; the caller asserts the returned list, so a timeout
		// shows up as a mismatch there.
		Wait.until(5000, () -> Screen.texts(grid(apps)).equals(want));
		return Screen.texts(grid(apps));
	}

	/** The grid cell showing this app's name. */
	static View cell(APPListActivity apps, String name) {
		GridView grid = grid(apps);
		// Only laid-out children are searched, so getChildAt indexes visible cells rather than
		// adapter positions; with three apps every cell is laid out.
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.applist_item_text);
			if (name.equals(text.getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		// The message lists the names actually shown, to make a missing cell easy to read.
		throw new AssertionError(name + " not in " + Screen.texts(grid));
	}

	/** A finger on the cell, held for `holdMs`, then lifted. */
	static void press(APPListActivity apps, String name, long holdMs) {
		View cell = cell(apps, name);
		// getLeft and getTop are relative to the grid, which matches the coordinates of events
		// dispatched to the grid, so this is the cell's centre.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid(apps).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper while the finger is down lets the grid's tap and long-press timers
		// fire; with holdMs 0 nothing runs in between, and the up event becomes a plain click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		// Taken after the idle, so the up event's time reflects the hold.
		long up = SystemClock.uptimeMillis();
		grid(apps).dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		// The click comes after the pressed state has shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 50));
	}

	/** Long-presses an app and returns the menu that opens. */
	static View menu(APPListActivity apps, String name) {
		// The long-press check is posted only once the tap timeout has passed, so the hold must
		// exceed both timeouts together; the extra 100 ms keeps it clear of the boundary.
		press(apps, name, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		// The menu's name label carries three leading spaces before the app name.
		assertEquals("   " + name, ((TextView) menu.getContentView().findViewById(R.id.app_name)).getText());
		return menu.getContentView();
	}

	@Test
	public void tapOpensTheAppOnTheTvAndReturns() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = tv(phone);
			APPListActivity apps = open(phone);
			assertEquals(Arrays.asList("Video", "Settings", "TV Helper"),
					names(apps, "Video", "Settings", "TV Helper"));
			// Each icon comes from the TV by the app's name.
			assertTrue(Wait.until(5000, () -> {
				GridView grid = grid(apps);
				for (int i = 0; i < grid.getChildCount(); i++) {
					// A null drawable means that cell's icon has not arrived yet, so the wait
					// keeps polling until every cell has one.
					if (((ImageView) grid.getChildAt(i).findViewById(R.id.applist_item_img)).getDrawable() == null) {
						return false;
					}
				}
				return true;
			}));
			for (String name : new String[] {"Video", "Settings", "TV Helper"}) {
				// Matched as an exact string, so each request must hold just these two fields in
				// this order.
				assertTrue(name, tv.received("geticon").contains("{\"cmd\":\"geticon\",\"name\":\"" + name + "\"}"));
			}
			System.out.println(Screen.describe(apps));

			// A hold of 0 makes this a tap, which opens the app rather than the menu.
			press(apps, "Video", 0);
			String open = tv.waitFor("openapp", 3000);
			assertTrue(open, open.contains("\"name\":\"Video\"") && open.contains("\"pkgname\":\"com.example.video\""));
			assertTrue(Wait.until(2000, () -> "com.example.video".equals(tv.foreground)));
			assertTrue(apps.isFinishing());
			// Result code 2 carries the current tab back to MainActivity; 0 is the first tab,
			// whereas the add test expects 1.
			assertEquals(2, shadowOf(apps).getResultCode());
			assertEquals(0, shadowOf(apps).getResultIntent().getIntExtra("currPager", -1));
		}
	}

	@Test
	public void longPressMenuUninstallsOnlyUserApps() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = tv(phone);
			APPListActivity apps = open(phone);
			names(apps, "Video", "Settings", "TV Helper");
			// Neither the system app nor the TV's own app can be uninstalled.
			for (String name : new String[] {"Settings", "TV Helper"}) {
				View uninstall = menu(apps, name).findViewById(R.id.uninstall_app);
				// Clicked even though it is not clickable, to show that nothing follows: the
				// activity keeps running.
				assertFalse(name, uninstall.isClickable());
				uninstall.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertFalse(apps.isFinishing());
			}
			// Open in the menu opens the app too.
			menu(apps, "TV Helper").findViewById(R.id.open_app).performClick();
			assertTrue(tv.waitFor("openapp", 3000).contains(TV_APP));
			assertTrue(apps.isFinishing());

			// Cleared so that the applist count below counts only requests made from here on.
			tv.clear();
			apps = open(phone);
			View uninstall = menu(apps, "Video").findViewById(R.id.uninstall_app);
			assertTrue(uninstall.isClickable());
			uninstall.performClick();
			assertTrue(tv.waitFor("uninstallapp", 3000).contains("com.example.video"));
			assertTrue(apps.isFinishing());
			// The TV answers uninstallappok (toast on MainActivity) and appchange (list fetched again).
			APPListActivity list = apps;
			assertTrue(Wait.until(5000, () -> Screen.texts(grid(list)).equals(Arrays.asList("Settings", "TV Helper"))));
			assertEquals("已为您卸载Video", ShadowToast.getTextOfLatestToast());
			// Two requests: one from reopening the list after the clear, and one refetch triggered
			// by appchange.
			assertEquals(2, tv.received("applist").size());
		}
	}

	@Test
	public void addGoesToRecommendedTabWhichComesBackNextTime() throws Exception {
		try (Phone phone = new Phone()) {
			tv(phone);
			APPListActivity apps = open(phone);
			names(apps, "Video", "Settings", "TV Helper");
			View menu = menu(apps, "Video");
			menu.findViewById(R.id.add_app).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			// Both the pager and the tab host sit at index 1, the recommended tab.
			assertEquals(1, ((ViewPager) apps.findViewById(R.id.pager)).getCurrentItem());
			assertEquals(1, ((TabHost) apps.findViewById(R.id.tabhost)).getCurrentTab());

			// Back returns the tab to MainActivity, which opens the list there next time.
			apps.findViewById(R.id.applist_back_btn).performClick();
			assertEquals(2, shadowOf(apps).getResultCode());
			Intent result = shadowOf(apps).getResultIntent();
			// Hands the result back to MainActivity as the system would on return, so the next
			// open carries tab 1 in its intent.
			shadowOf(phone.main).receiveResult(new Intent(phone.main, APPListActivity.class), 2, result);
			apps = open(phone);
			assertEquals(1, ((ViewPager) apps.findViewById(R.id.pager)).getCurrentItem());
		}
	}

	@Test
	public void appTheTvCannotOpenGetsToastOnMainScreen() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = tv(phone);
			APPListActivity apps = open(phone);
			names(apps, "Video", "Settings", "TV Helper");
			// Gone from the TV since the list was fetched.
			tv.apps.remove(0);
			press(apps, "Video", 0);
			assertNotNull(tv.waitFor("openapp", 3000));
			assertTrue(Wait.until(3000, () -> "打开应用Video失败！".equals(ShadowToast.getTextOfLatestToast())));
			System.out.println(Screen.describe(phone.main));
		}
	}

	@Test
	public void failingServerLeavesGridEmptyAndBareArrayFillsIt() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = tv(phone);
			tv.httpFailing = true;
			// The list is kept in a static field: start from an empty one, as in a fresh app process.
			java.lang.reflect.Field kept = APPListActivity.class.getDeclaredField("mApps");
			kept.setAccessible(true);
			((List<?>) kept.get(null)).clear();
			APPListActivity apps = open(phone);
			assertNotNull(tv.waitFor("applist", 3000));
			// A condition that is always false turns this into a 300 ms pause, giving a late
			// answer time to reach the grid before it is checked.
			Wait.until(300, () -> false);
			assertEquals(new ArrayList<String>(), Screen.texts(grid(apps)));
			assertFalse(apps.isFinishing());

			// Back in service with the bare-array answer; the TV's appchange refreshes the grid.
			tv.httpFailing = false;
			tv.bareApplist = true;
			// appchange makes the open activity fetch the list again, this time receiving the
			// bare-array form.
			tv.send("{\"cmd\":\"appchange\"}");
			assertEquals(Arrays.asList("Video", "Settings", "TV Helper"),
					names(apps, "Video", "Settings", "TV Helper"));
		}
	}

	@Test
	public void volumeKeysGoToTheTv() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = tv(phone);
			// MainActivity's volume target stays the phone (the default); the list always sends them.
			APPListActivity apps = open(phone);
			tv.clear();
			apps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			apps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			assertTrue(Wait.until(3000, () -> tv.received("sendkey").size() == 2));
			// 24 and 25 are Android's key codes for volume up and volume down, sent as strings.
			assertEquals(Arrays.asList("{\"cmd\":\"sendkey\",\"key\":\"24\"}", "{\"cmd\":\"sendkey\",\"key\":\"25\"}"),
					tv.received("sendkey"));
		}
	}
}
