/*
 * Drives AboutActivity and the update flow under Robolectric, with a LocalHttp server for the
 * update host and, in the first test, a phone connected to a TV. Helpers build the server's update
 * answer from a server time, a state and a hash, compute the SHA-1 hex a package must match, and
 * bring an activity to the point where the update dialog shows. The tests cover the About screen,
 * a failed check followed by an empty one, the next-check time stored after choosing later, the
 * download with its notification and install intent, a hash mismatch, a dropped download and its
 * retry, and an automatic check by UpdateManager.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.TvStandIn;

/** About, and the update check against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {
	/**
	 * Server time carried by most answers; choosing later is expected to store this plus one
	 * interval.
	 */
	static final String NOW = "2015-06-01 12:00:00";
	/**
	 * Bytes served as the package; their length fills the answer's size and their SHA-1 its hash.
	 */
	static final byte[] APK = "PK fake update package".getBytes();

	static String newVersion(String now, String state, String hash) {
		// Answer with "now" as the server clock and newVersion describing 1.1.0, whose package url
		// path is /apk/remote-1.1.0.apk and whose interval is 86400000 ms.
		return "{\"now\":\"" + now + "\",\"newVersion\":{\"version\":\"1.1.0\",\"versioncode\":\"2\","
				+ "\"name\":\"remote-1.1.0.apk\",\"url\":\"http://update.example/apk/remote-1.1.0.apk\","
				+ "\"info\":\"修复若干问题\",\"size\":\"" + APK.length + "\",\"hash\":\"" + hash + "\","
				+ "\"state\":\"" + state + "\",\"interval\":86400000}}";
	}

	static String sha1(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each of the 20 digest bytes becomes two lowercase hex digits, giving 40 characters.
		for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	static AboutActivity about() {
		// setup takes the activity from create through resume and makes it visible, so its views
		// exist.
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	/** AboutActivity once its update button has brought the server's selectable 1.1.0 with this hash. */
	static AboutActivity offered(LocalHttp server, String hash) {
		// The answer is set before the click, because the check goes out as soon as the button is
		// pressed.
		server.answer(200, newVersion(NOW, "update_selectable", hash));
		AboutActivity about = about();
		about.findViewById(R.id.btnUpdate).performClick();
		assertTrue(Wait.until(5000, () -> updateDialog() != null));
		return about;
	}

	/** The update dialog on top, or null. */
	static Dialog updateDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Counts only a showing dialog with the update layout, so the version dialog or a
		// dismissed dialog reads as null.
		return d != null && d.isShowing() && d.findViewById(R.id.update_content) != null ? d : null;
	}

	static boolean toast(String text) {
		// Only the most recent toast is compared, so an older toast with the same text does not
		// count.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutFromMenuShowsVersionSecretDialogAndSendsVolumeToTv() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("Living");
			phone.main.findViewById(R.id.btn_setting).performClick();
			phone.main.getSlidingMenu().findViewById(R.id.silde_about).performClick();
			// The menu click only starts the activity; Robolectric records the intent, and the
			// test builds the activity from it.
			Intent intent = shadowOf(phone.main).getNextStartedActivity();
			assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
			AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
			assertEquals("1.0.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

			// Seven quick taps do nothing, the eighth opens the version and channel dialog.
			for (int i = 0; i < 7; i++) {
				about.findViewById(R.id.about_tv).performClick();
			}
			// After seven taps either no dialog was made or the last one is closed.
			assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
			about.findViewById(R.id.about_tv).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			List<String> texts = Screen.texts(dialog.getWindow().getDecorView());
			assertTrue(texts.toString(), texts.contains("初始版本号：1.0.0"));
			assertTrue(texts.toString(), texts.contains("当前版本号：1.0.0"));
			assertTrue(texts.toString(), texts.contains("初始渠道号：official"));
			assertTrue(texts.toString(), texts.contains("当前渠道号：official"));
			dialog.findViewById(R.id.dismiss_btn).performClick();
			assertFalse(dialog.isShowing());

			// The volume keys always go to the TV here, whatever the setting.
			tv.clear();
			about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			// The key code travels as a quoted string inside the sendkey command.
			assertTrue(tv.waitFor("sendkey", 3000).contains("\"" + KeyEvent.KEYCODE_VOLUME_UP + "\""));

			about.findViewById(R.id.about_back).performClick();
			// isFinishing shows that finish was called after the back button.
			assertTrue(about.isFinishing());
		}
	}

	@Test
	public void buttonSaysLatestWhenNothingNewerAfterAServerErrorAndAsksForNetworkOffline() throws Exception {
		// The 503 makes the first check fail, and its toast is awaited.
		try (LocalHttp server = new LocalHttp("update.example").answer(503, "busy")) {
			AboutActivity about = about();
			about.findViewById(R.id.btnUpdate).performClick();
			assertTrue(Wait.until(5000, () -> toast("网络不给力,请稍后再试")));
			// A failed check does not stop the next one.
			server.answer(200, "{\"now\":\"" + NOW + "\"}");
			about.findViewById(R.id.btnUpdate).performClick();
			assertTrue(Wait.until(5000, () -> toast("当前已经是最新版本")));
			// The second request is the check that succeeded; its query begins with the imei
			// parameter and carries version, version code and channel.
			String asked = server.requests.get(1);
			assertTrue(asked, asked.startsWith("/check/?&imei="));
			assertTrue(asked, asked.contains("&version=1.0.0&versioncode=1&firm=official"));

			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network the click is refused before any request, so the server still
			// has two.
			shadowOf(cm).setActiveNetworkInfo(null);
			about.findViewById(R.id.btnUpdate).performClick();
			// Checked without waiting, since this toast comes straight from the click.
			assertTrue(toast("请检查网络连接"));
			assertEquals(2, server.requests.size());
		}
	}

	@Test
	public void laterKeepsTheAutomaticCheckQuietUntilTheNextCheckTime() throws Exception {
		try (LocalHttp server = new LocalHttp("update.example")) {
			// An offered update with a matching hash; its dialog shows the description from the
			// answer.
			AboutActivity about = offered(server, sha1(APK));
			Dialog dialog = updateDialog();
			assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("修复若干问题"));
			dialog.findViewById(R.id.update_wait).performClick();
			assertFalse(dialog.isShowing());
			// Choosing later stores the server time plus the interval, one day after NOW, as the
			// next check time.
			assertEquals("2015-06-02 12:00:00", RuntimeEnvironment.getApplication()
					.getSharedPreferences("updateTime", Context.MODE_PRIVATE).getString("time", null));

			// MainActivity's first focus checks on its own; before the stored time it stays quiet.
			server.answer(200, newVersion("2015-06-02 11:00:00", "update_selectable", sha1(APK)));
			try (Phone phone = new Phone()) {
				phone.start();
				// Two requests: the earlier manual check and this automatic one.
				assertTrue(Wait.until(5000, () -> server.requests.size() == 2));
				// A fixed wait gives a late dialog time to appear before asserting there is none.
				Wait.until(500, () -> false);
				assertEquals(null, updateDialog());
			}
			// After it, the same check offers the update again.
			server.answer(200, newVersion("2015-06-02 12:00:01", "update_selectable", sha1(APK)));
			try (Phone phone = new Phone()) {
				phone.start();
				assertTrue(Wait.until(5000, () -> updateDialog() != null));
			}
		}
	}

	@Test
	public void updateDownloadsWithNotificationAndInstallsAMatchingPackage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (LocalHttp server = new LocalHttp("update.example")) {
			AboutActivity about = offered(server, sha1(APK));
			// The download gets the package bytes with the Android package content type.
			server.body = APK;
			server.contentType = "application/vnd.android.package-archive";
			updateDialog().findViewById(R.id.update_btn).performClick();

			// The download thread posts the notification; the main thread later ends it.
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			long end = System.currentTimeMillis() + 5000;
			while (shadowOf(nm).size() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			// get(0) fails here if the poll above timed out with no notification.
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("电视语音助手下载", n.tickerText.toString());
			// The notification is ongoing and carries its own content view.
			assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
			assertNotNull(n.contentView);

			assertTrue(Wait.until(5000, () -> shadowOf(about).peekNextStartedActivity() != null));
			Intent install = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The package is saved in an updateApkFile folder, under the name the answer gave.
			assertTrue(install.getDataString().endsWith("/updateApkFile/remote-1.1.0.apk"));
			// The notification is gone by the time the install intent has been started.
			assertEquals(0, shadowOf(nm).size());
			// The download asks for the url path from the answer, as the request after the check.
			assertEquals("/apk/remote-1.1.0.apk", server.requests.get(1));
		}
	}

	@Test
	public void wrongHashCancelsTheInstall() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (LocalHttp server = new LocalHttp("update.example")) {
			// The answer's hash is of other bytes, so the downloaded package cannot match it.
			AboutActivity about = offered(server, sha1("other".getBytes()));
			server.body = APK;
			updateDialog().findViewById(R.id.update_btn).performClick();
			assertTrue(Wait.until(5000, () -> toast("下载包有误，安装取消")));
			// No install intent is started after the mismatch.
			assertEquals(null, shadowOf(about).getNextStartedActivity());
		}
	}

	@Test
	public void droppedDownloadSaysSoEndsItsNotificationAndTheRetryWithoutALengthInstalls() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (LocalHttp server = new LocalHttp("update.example")) {
			AboutActivity about = offered(server, sha1(APK));
			server.body = APK;
			// With cut set the download breaks off, which ends in the timeout toast.
			server.cut = true;
			updateDialog().findViewById(R.id.update_btn).performClick();
			assertTrue(Wait.until(5000, () -> toast("连接超时")));
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is removed even though the download failed.
			assertTrue(Wait.until(3000, () -> shadowOf(nm).size() == 0));

			// The next check offers the update again; this time the body comes whole, without a length.
			server.cut = false;
			server.answer(200, newVersion(NOW, "update_selectable", sha1(APK)));
			about.findViewById(R.id.btnUpdate).performClick();
			assertTrue(Wait.until(5000, () -> updateDialog() != null));
			server.body = APK;
			// The download cannot rely on a known total size here, and the package must still
			// install.
			server.chunked = true;
			updateDialog().findViewById(R.id.update_btn).performClick();
			assertTrue(Wait.until(5000, () -> shadowOf(about).peekNextStartedActivity() != null));
			assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void automaticCheckByAManagerGivenOneContextOffersTheUpdate() throws Exception {
		try (LocalHttp server = new LocalHttp("update.example")) {
			server.answer(200, newVersion(NOW, "update_selectable", sha1(APK)));
			// false asks for the automatic check; a fresh test run has no next-check time stored,
			// so the selectable update is offered.
			new com.iflytek.xiri.mobile.update.UpdateManager(about()).checkUpdate(false);
			assertTrue(Wait.until(5000, () -> updateDialog() != null));
		}
	}
}
