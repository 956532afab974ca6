/*
 * Walks the help path from the no-device window: the phone starts with no TV, the window's help
 * view turns visible once the search gives up, and a click on it starts HelpActivity. The test
 * then builds that activity from the very intent the click produced. It checks the URL the web
 * view loaded, that the progress bar stays until the web view client reports the page finished,
 * and that the page's back button finishes it.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help link in the device window opens the help page. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void helpLinkOfTheNoDeviceWindowOpensThePage() throws Exception {
		try (Phone phone = new Phone()) {
			phone.start();
			// No TV answers: after the 5 s search the window says so and shows the help link.
			PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			View help = window.getContentView().findViewById(R.id.window_dev_help);
			// 8 s leaves 3 s of slack over the search before the help view must be visible;
			// Wait.until returns false if it never turns visible, failing the assert.
			assertTrue(Wait.until(8000, () -> help.getVisibility() == View.VISIBLE));
			assertTrue(Screen.texts(window.getContentView()).contains("找不到设备\n请检查设备连接后重试！"));
			help.performClick();
			// The click must have queued exactly this activity start on the main activity, or the
			// class-name check fails.
			Intent intent = shadowOf(phone.main).getNextStartedActivity();
			assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

			// setup() runs the page through create, start and resume, so its layout and its first
			// load exist before anything is checked.
			HelpActivity page = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
			WebView web = (WebView) page.findViewById(R.id.webview);
			String url = "http://help.example/help/index.html";
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			// The progress bar shows until the page has loaded.
			View progress = page.findViewById(R.id.load_progressbar);
			assertEquals(View.VISIBLE, progress.getVisibility());
			// Calls the app's own WebViewClient the way the web view would when loading ends,
			// which is what hides the bar.
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			assertEquals(View.GONE, progress.getVisibility());

			page.findViewById(R.id.help_back).performClick();
			assertTrue(page.isFinishing());
		}
	}
}
