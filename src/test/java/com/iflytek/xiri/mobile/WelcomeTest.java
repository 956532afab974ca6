/*
 * Checks the entry activity reached through the manifest. launch resolves the package's launcher
 * intent and builds whichever activity it names, and each test reads the alert dialog Welcome
 * shows on start. The tests cover the dialog's text and that it cannot be cancelled. They cover
 * what each button starts and whether the activity finishes. They also check that a second intent
 * action resolves to Welcome and shows a dialog.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher intent reaches Welcome, whose certificate check refuses this build. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/** Starts the activity the manifest's launcher intent resolves to, as a launcher does. */
	static Activity launch() throws Exception {
		// Asks the package manager, so the manifest's launcher filter is tested rather than
		// assumed.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.iflytek.xiri.mobile");
		// asSubclass fails at once if the launcher component is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void unofficialBuildGetsNonCancelableDialog() throws Exception {
		Activity welcome = launch();
		assertTrue(welcome instanceof Welcome);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("您安装的星河遥控是非官方版本，请卸载并下载安装官方版本。",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Not cancelable, so neither back nor a touch outside can dismiss it.
		assertFalse(shadowOf((android.app.Dialog) dialog).isCancelable());
		// The id is never asked for behind a refused check.
		assertEquals("", com.iflytek.vaf.mobie.UUID.getUUID());
		// Back does not close the splash either.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void okOpensDownloadPageThenUninstallPrompt() throws Exception {
		Activity welcome = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Button handlers may post work; idling the main looper runs it before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Robolectric hands the latest start first: the uninstall prompt came after the page.
		Intent uninstall = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.iflytek.xiri.mobile", uninstall.getDataString());
		Intent download = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Only the start of the download address is checked.
		assertTrue(download.getDataString().startsWith("http://download.example/"));
		// After both starts Welcome finishes itself.
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void cancelFinishesWithoutStartingAnything() throws Exception {
		Activity welcome = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// null means no activity start was recorded at all.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void pluginEnterIntentAlsoMeetsTheCheck() throws Exception {
		Intent enter = new Intent("com.iflytek.cmcc.tv");
		android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(enter, 0);
		// The plugin action is declared on Welcome itself, so this entry meets the same check.
		assertEquals(Welcome.class.getName(), info.activityInfo.name);
		Robolectric.buildActivity(Welcome.class, enter).setup();
		// getLatestDialog accepts any dialog type; a showing dialog means the check ran for this
		// intent too.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
