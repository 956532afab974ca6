/*
 * Checks the overlays MainActivity shows: the first-use bubble guide, the update guide, and the
 * tips shown while the mic is held. A Display shadow, registered for every test through @Config,
 * makes the window's visible frame start below a status bar, which the guide waits for. Guide
 * state lives in the guideprefs shared preferences, which tests seed before starting a Phone so
 * the activity reads them at start. Tips come from a LocalHttp server answering for the tip host,
 * and tipWhileHolding presses the mic, reads the tip and releases.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

import tv.TvStandIn;

/** The first-use bubble guide, the update guide, and the tips in the speak window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuideTipsTest.StatusBarDisplay.class)
public class GuideTipsTest {

	/**
	 * A phone's window sits below a 24 dp status bar, and the guide waits until the window reports
	 * it. Robolectric's views answer getWindowVisibleDisplayFrame with the display's rectangle
	 * (Display.getRectSize), so here that rectangle starts below the bar.
	 */
	@Implements(Display.class)
	public static class StatusBarDisplay extends ShadowDisplay {
		@RealObject
		private Display display;

		@Implementation
		protected void getRectSize(Rect outSize) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// The top edge is 24 dp in pixels, for example 48 px at density 2; width and height
			// stay the full display.
			outSize.set(0, Math.round(24 * metrics.density), metrics.widthPixels, metrics.heightPixels);
		}
	}

	/**
	 * Longer than 17 characters, so the shown tip is cut.
	 */
	private static final String LONG_TIP = "我想看周星驰主演的喜剧电影和最新的综艺节目";

	private static SharedPreferences guidePrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("guideprefs", Context.MODE_PRIVATE);
	}

	/** Holds the mic until the speak window shows a tip, lets go, and returns the tip shown. */
	private static String tipWhileHolding(MainActivity main) {
		View mic = main.findViewById(R.id.btn_mic);
		View tipLayer = main.findViewById(R.id.layout_mask2);
		Phone.touch(mic, MotionEvent.ACTION_DOWN);
		// Waits for both the speak window and the tip layer, since the tip text is read only once
		// they are both up.
		assertTrue(Wait.until(3000, () -> VoiceTest.speakWindow() != null && tipLayer.getVisibility() == View.VISIBLE));
		String tip = ((TextView) main.findViewById(R.id.example_text)).getText().toString();
		Phone.touch(mic, MotionEvent.ACTION_UP);
		// Releasing must close both again, so later steps start from a plain screen.
		assertTrue(Wait.until(3000, () -> VoiceTest.speakWindow() == null && tipLayer.getVisibility() != View.VISIBLE));
		return tip;
	}

	@Test
	public void firstConnectionShowsBubbleGuideThatSendsToTv() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			View guide = phone.main.findViewById(R.id.layout_mask);
			View bubble = phone.main.findViewById(R.id.bubble_btn);
			assertTrue(Wait.until(3000, () -> guide.getVisibility() == View.VISIBLE && bubble.getVisibility() == View.VISIBLE));
			// A person taps once the bubble has settled (taps within 500 ms are ignored).
			Wait.until(700, () -> false);
			bubble.performClick();
			assertTrue(Wait.until(3000, () -> !tv.received("onResult").isEmpty()));
			// NLP2 of the first onResult carries the phrase the bubble stands for.
			assertEquals("热门的电视剧", new JSONObject(tv.received("onResult").get(0)).getString("NLP2"));
			assertEquals(1, tv.received("start").size());
			phone.main.findViewById(R.id.guide_skip).performClick();
			assertEquals(View.GONE, guide.getVisibility());
		}
	}

	@Test
	public void updateGuideAfterUpgradeOrAWeekUnused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		guidePrefs().edit().putInt("version", 1).commit();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		// Stored version 1 against a package versionCode of 2 counts as an upgrade, so the guide
		// shows.
		assertTrue(updateGuideAtStart());
		// Started again at once: the same version, used just now.
		assertFalse(updateGuideAtStart());
		// A last use eight days ago, that is 691,200,000 ms, is more than a week, so the guide
		// shows again.
		guidePrefs().edit().putLong("lastuse", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
		assertTrue(updateGuideAtStart());
	}

	/** Starts the main screen (no TV around) and tells whether the update guide shows. */
	private static boolean updateGuideAtStart() {
		try (Phone phone = new Phone()) {
			phone.start();
			View hint = phone.main.findViewById(R.id.guide_hint2);
			View guide = phone.main.findViewById(R.id.layout_mask);
			// Returns false if the guide and its hint are not both visible within 1.5 s; closing
			// the Phone afterwards gives the next call a fresh start.
			return Wait.until(1500, () -> guide.getVisibility() == View.VISIBLE && hint.getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void tipsFromServerAreCachedAndShownInSpeakWindow() throws Exception {
		// Used before, so no first-use guide comes between.
		guidePrefs().edit().putInt("version", 1).commit();
		try (LocalHttp server = new LocalHttp("tipserver.example"); Phone phone = new Phone()) {
			server.answer(200, "{\"now\":\"2015-06-01 10:00:00\",\"ver\":3,\"tips\":[{\"tip\":\"换到中央一台\",\"w\":2,\"order\":0},"
					+ "{\"tip\":\"" + LONG_TIP + "\",\"w\":1,\"order\":1}]}");
			phone.connected("客厅");
			// The server's ver of 3 is stored once its answer has been processed.
			assertTrue(Wait.until(5000, () -> guidePrefs().getLong("tipversion", 0) == 3));
			// With nothing cached, the first request asks for version 0.
			assertTrue(server.requests.get(0).startsWith("/tip/?ver=0&"));
			assertTrue(guidePrefs().getString("tipcontent", "").contains("换到中央一台"));
			// The tip in order comes first, cut to 17 characters and "...".
			assertEquals("\"" + LONG_TIP.substring(0, 17) + "...\"", tipWhileHolding(phone.main));
		}
	}

	@Test
	public void failingTipServerKeepsCachedTips() throws Exception {
		String cached = "[{\"tip\":\"打开设置\",\"w\":1,\"order\":0}]";
		guidePrefs().edit().putInt("version", 1).putString("tipcontent", cached).putLong("tipversion", 2).commit();
		try (LocalHttp server = new LocalHttp("tipserver.example"); Phone phone = new Phone()) {
			// Every request gets a 500 with an empty body.
			server.answer(500, "");
			phone.connected("客厅");
			// Asked twice (one retry), with the cached version.
			assertTrue(Wait.until(5000, () -> server.requests.size() == 2));
			// The retry still carries the cached version 2.
			assertTrue(server.requests.get(1).startsWith("/tip/?ver=2&"));
			assertEquals(2, guidePrefs().getLong("tipversion", 0));
			// The failed requests leave both the cached version and its content as they were.
			assertEquals(cached, guidePrefs().getString("tipcontent", ""));
			assertEquals("\"打开设置\"", tipWhileHolding(phone.main));
		}
	}
}
