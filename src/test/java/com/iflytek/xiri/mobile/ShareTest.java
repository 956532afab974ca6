/*
 * Checks the share menu on the screenshot page and the analytics trail it leaves. Before each test
 * the static Collector is cleared by reflection and a device id is written to the UUID
 * preferences. The current length of FlowerCollector's event list is saved in from, so shareEvents
 * reads only what the test adds. Each test taps share and picks a target. It then feeds the
 * target's reply back, through WXEntryActivity or as a new intent on the page. Finally it compares
 * the toasts and the compact event strings in order.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.PopupWindow;

import com.iflytek.sunflower.FlowerCollector;
import com.iflytek.vaf.mobie.Collector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screenshot shared through the WeChat, QQ and Weibo stand-ins; each step logged. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Index into FlowerCollector's event list at test start; the list is shared across tests, so
	 * older events are skipped.
	 */
	private int from;

	/** A new process: no Collector yet (Robolectric keeps statics), the device id stored at an earlier start. */
	@Before
	public void freshProcess() throws Exception {
		// getDeclaredField with setAccessible reaches the static whatever its access, and setting
		// it to null makes the next use build a new Collector.
		java.lang.reflect.Field collector = Collector.class.getDeclaredField("mCollector");
		collector.setAccessible(true);
		collector.set(null, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("UUID", 0).edit().putString("uuid", "phone-id").commit();
		// Taken after the preferences write, so only events logged from here on count.
		from = FlowerCollector.getEvents().size();
	}

	/** The share events logged since the test began, as "event.id platform result message". */
	private List<String> shareEvents() throws Exception {
		List<String> out = new ArrayList<String>();
		List<JSONObject> all = FlowerCollector.getEvents();
		// Starts from the saved index: a count of 10 at setup and 14 now yields the last 4 events.
		for (JSONObject e : all.subList(from, all.size())) {
			JSONObject log = e.getJSONObject("log");
			// Keeps only share events; startup and connection events logged along the way are
			// dropped.
			if (log.getString("event.id").startsWith("share")) {
				// Every share event must carry the id written in freshProcess.
				assertEquals("phone-id", e.getJSONObject("params").getString("deviceid"));
				JSONObject v = log.getJSONObject("value");
				// optString gives "" for a missing result or message, and trim removes the
				// trailing spaces, so a click logs as just "shareClick Friends".
				out.add((log.getString("event.id") + " " + v.getString("platform") + " " + v.optString("result")
						+ " " + v.optString("message")).trim());
			}
		}
		return out;
	}

	/** Connects and opens the screenshot page with a good shot. */
	private static ActivityController<SharedActivity> shotPage(Phone phone) throws Exception {
		return ScreenshotTest.shotPage(phone, phone.connected("客厅"));
	}

	/** Taps "share"; the share window it shows. */
	private static PopupWindow share(SharedActivity page) {
		page.findViewById(R.id.shared).performClick();
		// The latest popup recorded on the application shadow is the share window the tap just
		// showed.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return window;
	}

	/** Starts WXEntryActivity as WeChat does, by its component in the manifest, with a result code. */
	private static void wechatResult(int code) {
		// Built by package and class name, so the manifest entry itself is resolved and checked,
		// not just the class.
		Intent intent = new Intent().setClassName("com.iflytek.xiri.mobile", "com.iflytek.xiri.mobile.wxapi.WXEntryActivity")
				.putExtra("_wxapi_baseresp_errcode", code);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// The component must be exported, or an outside app could not start it.
		assertTrue(info.activityInfo.exported);
		// The activity handles the code during setup and finishes itself right away.
		assertTrue(Robolectric.buildActivity(com.iflytek.xiri.mobile.wxapi.WXEntryActivity.class, intent).setup().get()
				.isFinishing());
	}

	@Test
	public void momentsWithoutWechatThenWechatResults() throws Exception {
		try (Phone phone = new Phone()) {
			PopupWindow window = share(shotPage(phone).get());
			assertEquals(List.of("微信好友", "朋友圈", "QQ", "微博", "取消"), Screen.texts(window.getContentView()));
			window.getContentView().findViewById(R.id.share_to_friends).performClick();
			assertEquals("请您先安装微信， 再使用此功能", ShadowToast.getTextOfLatestToast());
			// The moments entry closes the window even though nothing was shared.
			assertFalse(window.isShowing());

			// WeChat's answers arrive at WXEntryActivity: OK, cancelled, failed.
			wechatResult(0);
			assertEquals("朋友圈分享成功", ShadowToast.getTextOfLatestToast());
			wechatResult(-2);
			assertEquals("朋友圈分享取消", ShadowToast.getTextOfLatestToast());
			wechatResult(-1);
			assertEquals("朋友圈分享失败", ShadowToast.getTextOfLatestToast());
			// Reply codes 0, -2 and -1 are logged as results 1, 2 and 3, and the failure also
			// carries the code and a message.
			assertEquals(List.of("shareClick Friends", "shareBack Friends 1", "shareBack Friends 2",
					"shareBack Friends 3 -1分享失败"), shareEvents());
		}
	}

	@Test
	public void qqReportsItsErrorAndWeiboItsResponses() throws Exception {
		try (Phone phone = new Phone()) {
			ActivityController<SharedActivity> page = shotPage(phone);
			// The QQ path writes the shot to external storage, which must report mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			share(page.get()).getContentView().findViewById(R.id.share_to_qq).performClick();
			// The shot went to the cache folder for QQ; QQ's error clears it again.
			File cache = new File(Environment.getExternalStorageDirectory(), "iflytek/tvScreenshots/cache");
			// Exactly one file was written for this share.
			assertEquals(1, cache.list().length);
			// The QQ error arrives asynchronously, so the looper is driven until its toast shows.
			assertTrue(Wait.until(3000, () -> "未安装QQ".equals(ShadowToast.getTextOfLatestToast())));
			// The error removes the whole cache folder, not just the file.
			assertFalse(cache.exists());

			PopupWindow window = share(page.get());
			window.getContentView().findViewById(R.id.share_to_sina).performClick();
			// Picking a target closes the window before any response comes back.
			assertFalse(window.isShowing());
			// Weibo hands its response back to the sharing activity.
			page.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
			assertEquals("新浪微博分享成功", ShadowToast.getTextOfLatestToast());
			page.newIntent(new Intent().putExtra("_weibo_resp_errcode", 1));
			assertEquals("新浪微博分享已取消", ShadowToast.getTextOfLatestToast());
			// Codes 0, 1 and 2 become results 1, 2 and 3; the failure joins the code and errstr
			// with an underscore, as in "2_auth".
			page.newIntent(new Intent().putExtra("_weibo_resp_errcode", 2).putExtra("_weibo_resp_errstr", "auth"));
			assertEquals("新浪微博分享失败 auth", ShadowToast.getTextOfLatestToast());
			assertEquals(List.of("shareClick QQ", "shareBack QQ 3 -6_未安装QQ", "shareClick WeiBo", "shareBack WeiBo 1",
					"shareBack WeiBo 2", "shareBack WeiBo 3 2_auth"), shareEvents());
		}
	}
}
