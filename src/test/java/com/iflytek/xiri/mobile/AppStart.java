package com.iflytek.xiri.mobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Pstart): Robolectric plays the host's part, starts
 * the manifest's launcher intent and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Activity welcome = WelcomeTest.launch();
		System.out.println(Screen.describe(welcome));
	}
}
