/*
 * Takes the screenshot path through the sliding menu. heartbeat() brings the 5 s heartbeat due and
 * waits until the TV's answer has turned screenshot support on; tapShot() then taps the menu item
 * and, if an activity was started, builds SharedActivity from that intent; shotPage() also waits
 * for the fetch to finish. Tests cover a shown and saved shot, the tip dialog for an older TV, a
 * failed fetch with retry, and saving without storage to the Gallery provider declared here or to
 * no gallery at all. Gallery must be registered under MediaStore's authority before the save for
 * the gallery path to reach it.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.vaf.mobie.XiriPara;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.TvStandIn;

/** The sliding menu's "screenshot" opens SharedActivity with the TV's screen image. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

	/** Brings the next heartbeat (every 5 s) due and waits for the TV's answer to reach the app. */
	static void heartbeat(TvStandIn tv) throws Exception {
		// Advances the paused main looper by 5 s so the heartbeat timer fires now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The TV records the heartbeat as a test command; null after 3 s fails here.
		assertTrue(tv.waitFor("test", 3000) != null);
		// The answer brings the TV's version (init brought one too) and turns screenshot support on.
		assertTrue(Wait.until(3000, () -> RemoteVAF.isSupportShot() && tv.version.equals(XiriPara.getVersion())));
	}

	/** Opens the sliding menu and taps "screenshot"; the activity the app started, if any. */
	static ActivityController<SharedActivity> tapShot(Phone phone) {
		phone.main.findViewById(R.id.btn_setting).performClick();
		phone.main.findViewById(R.id.silde_shot).performClick();
		// Runs what the taps posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(phone.main).getNextStartedActivity();
		// Null means the app started no activity, which is what an older TV leads to.
		return intent == null ? null : Robolectric.buildActivity(SharedActivity.class, intent).setup();
	}

	/** Waits for the TV's heartbeat answer, opens the screenshot page and waits for the fetch to end. */
	static ActivityController<SharedActivity> shotPage(Phone phone, TvStandIn tv) throws Exception {
		heartbeat(tv);
		ActivityController<SharedActivity> page = tapShot(phone);
		// The wait tip hides when the fetch ends, whether it succeeded or failed.
		assertTrue(Wait.until(6000, () -> !visible(page.get(), R.id.shot_wait_tip)));
		return page;
	}

	static boolean visible(SharedActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void screenshotShowsTheTvScreenAndSaves() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			SharedActivity shared = shotPage(phone, tv).get();
			assertEquals(1, tv.received("getshot").size());
			Bitmap shown = ((BitmapDrawable) ((ImageView) shared.findViewById(R.id.shot)).getDrawable()).getBitmap();
			assertEquals(320, shown.getWidth());
			assertEquals(180, shown.getHeight());
			assertFalse(visible(shared, R.id.shot_retry_tip));

			// Save with storage: a file under the screenshot folder, its path in a toast.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shared.findViewById(R.id.save).performClick();
			File dir = new File(Environment.getExternalStorageDirectory(), "iflytek/tvScreenshots");
			// Only files are counted, and exactly one must exist after one save.
			File[] files = dir.listFiles(File::isFile);
			assertEquals(1, files.length);
			assertTrue(files[0].length() > 0);
			// The toast carries the saved file's absolute path.
			assertEquals("已保存至" + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void olderTvGetsTheTipDialogInstead() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			// The heartbeat's answer brings the version the TV runs now.
			tv.version = "4.0.9";
			heartbeat(tv);
			// Null means no SharedActivity was started for this TV.
			assertNull(tapShot(phone));
			Dialog tip = ShadowDialog.getLatestDialog();
			assertTrue(Screen.describe(phone.main).contains("dialog: [电视端暂不支持截屏，请升级电视端, 确定]"));
			tip.findViewById(R.id.shot_tip_ok).performClick();
			assertFalse(tip.isShowing());
		}
	}

	@Test
	public void failedShotOffersRetryAndBlocksSaveAndShare() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.connected("客厅");
			tv.httpFailing = true;
			SharedActivity shared = shotPage(phone, tv).get();
			ImageView shot = (ImageView) shared.findViewById(R.id.shot);
			// A failed fetch shows the retry image in place of a shot.
			assertEquals(R.drawable.shot_retry_small, shadowOf(shot.getDrawable()).getCreatedFromResId());
			TextView tip = (TextView) shared.findViewById(R.id.shot_retry_tip);
			// The wait tip is gone, so the retry text comes first among the visible texts.
			assertEquals(List.of("截屏失败，点击图片重试", "重拍", "保存", "分享"), Screen.texts(shared.getWindow().getDecorView()));

			// Save and share before a good shot: the retry tip turns red for a second, nothing else.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shared.findViewById(R.id.save).performClick();
			shared.findViewById(R.id.shared).performClick();
			assertEquals(Color.RED, tip.getCurrentTextColor());
			// The tip is still red at 999 ms and turns white at exactly 1000 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
			assertEquals(Color.RED, tip.getCurrentTextColor());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertEquals(Color.WHITE, tip.getCurrentTextColor());
			// No folder was created, so the save wrote nothing.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "iflytek").exists());
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			// Either no popup exists or it is not the share popup, so sharing did not open.
			assertTrue(popup == null || popup.getContentView().findViewById(R.id.share_to_qq) == null);

			// Tapping the retry image fetches again.
			tv.httpFailing = false;
			shot.performClick();
			// The wait tip shows at once on the tap, before any answer.
			assertTrue(visible(shared, R.id.shot_wait_tip));
			assertTrue(Wait.until(6000, () -> !visible(shared, R.id.shot_wait_tip)));
			// Two fetches in all: the failed one and the retry.
			assertEquals(2, tv.received("getshot").size());
			assertTrue(shot.getDrawable() instanceof BitmapDrawable);
			assertFalse(visible(shared, R.id.shot_retry_tip));
		}
	}

	@Test
	public void withoutStorageSaveGoesToTheGallery() throws Exception {
		// Registered before the phone starts, so the save reaches this provider.
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		try (Phone phone = new Phone()) {
			SharedActivity shared = shotPage(phone, phone.connected("客厅")).get();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			shared.findViewById(R.id.save).performClick();
			// Without storage the shot goes to the gallery and one image file is written.
			assertEquals("无SD卡，已保存到相册", ShadowToast.getTextOfLatestToast());
			assertEquals(1, gallery.images.size());
			assertTrue(gallery.images.get(0).length() > 0);
		}
	}

	@Test
	public void withoutStorageOrGallerySaveSaysItFailed() throws Exception {
		try (Phone phone = new Phone()) {
			SharedActivity shared = shotPage(phone, phone.connected("客厅")).get();
			// No storage, and no gallery that takes the image either.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			shared.findViewById(R.id.save).performClick();
			// Without a provider registered, saving falls through to this message.
			assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		}
	}

	/** The phone's gallery (the media provider): keeps each inserted image as a file, answers its path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Index i holds the image whose URI ends in i + 1.
		 */
		final List<File> images = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The file is named by the display name the app sends, inside the cache dir.
			File file = new File(getContext().getCacheDir(), values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
			images.add(file);
			// The id is the list's new size, so the first image gets 1.
			Uri image = ContentUris.withAppendedId(uri, images.size());
			// Writes go straight to the file (a ParcelFileDescriptor cannot be closed on this JVM).
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(image, () -> {
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			return image;
		}

		private File image(Uri uri) {
			// Turns the 1-based id back into the list index; an id not handed out throws.
			return images.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The single row holds one value, so the projection must have exactly one column.
			cursor.addRow(new Object[] {image(uri).getPath()});
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row changed, so an update after the write is taken as done.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes nothing and reports zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}
}
