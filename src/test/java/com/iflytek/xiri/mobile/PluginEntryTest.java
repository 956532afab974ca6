/*
 * The plugin SDK's communication object is a nested class of MyApplication, which shows the
 * application's start registered it. The intent it returns is started from the application
 * context, as a host outside this app would start it, and it must resolve to Welcome through the
 * manifest.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.iflytek.framework.plugin.sdk.PluginCommunication;
import com.iflytek.framework.plugin.sdk.ViaFlyPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's process start registers its plugin callbacks with the host's plugin SDK; the
 * host enters the app with the intent they give (WelcomeTest follows that action to the check).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginEntryTest {
	@Test
	public void processStartRegistersTheEnterIntentTheHostCanStart() {
		PluginCommunication plugin = ViaFlyPlugin.getInstance().getCommunication();
		// getEnclosingClass of a nested or anonymous class is the class that declares it, so this
		// ties the registered object to MyApplication.
		assertEquals(MyApplication.class, plugin.getClass().getEnclosingClass());
		// The host starts it from outside any activity of this app.
		Application host = RuntimeEnvironment.getApplication();
		host.startActivity(plugin.getEnterPluginIntent());
		// Robolectric records the start instead of launching anything; the recorded intent is the
		// one checked.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals("com.iflytek.cmcc.tv", started.getAction());
		assertEquals(Welcome.class.getName(),
				host.getPackageManager().resolveActivity(started, 0).activityInfo.name);
	}
}
