/*
 * The phone side of every test: the constructor points TV discovery at loopback and turns Wi-Fi
 * on, tv() starts TvStandIn instances on successive loopback addresses, start() builds
 * MainActivity with window focus, and connected() combines both and waits for the connection.
 * Tests read the activity through main and the title through title(). close() tears down in a
 * fixed order so no connection or TV outlives the test: the activity first, then the shared
 * RemoteVAF connection, then the TVs, then a drain of the main looper.
 */
package com.iflytek.xiri.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.iflytek.vaf.mobie.RemoteVAF;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.TvStandIn;

/**
 * The phone as the tests use it: Wi-Fi on, discovery pointed at this machine, TV stand-ins on
 * loopback addresses, and MainActivity started behind the signature check (Welcome refuses this
 * build, so the user's path into the main screen begins there).
 */
public class Phone implements AutoCloseable {
	public final List<TvStandIn> tvs = new ArrayList<TvStandIn>();
	public ActivityController<MainActivity> controller;
	public MainActivity main;

	public Phone() {
		// A system property, so discovery code anywhere in the process reads it; it stays set for
		// the rest of the JVM.
		System.setProperty("tvfinder.address", "127.0.0.1");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
	}

	/** Starts a TV stand-in on 127.0.0.(2 + number of TVs so far). */
	public TvStandIn tv(String name) throws Exception {
		// The first TV gets last part 2 and the second 3; ScanServiceTest's expected IPs rely on
		// this order.
		TvStandIn tv = new TvStandIn(name, "127.0.0." + (2 + tvs.size()));
		tvs.add(tv);
		return tv.start();
	}

	public MainActivity start() {
		// The shown window gets the focus, as on a phone.
		controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		main = controller.get();
		return main;
	}

	/** Starts MainActivity with one TV and waits until the phone is connected to it. */
	public TvStandIn connected(String name) throws Exception {
		TvStandIn tv = tv(name);
		start();
		// Both the title and RemoteVAF must show the connection; 15 s covers discovery and the
		// init exchange.
		if (!Wait.until(15000, () -> title().contains(name) && RemoteVAF.getConnectedTVInfo() != null)) {
			throw new AssertionError("not connected; title: " + title());
		}
		return tv;
	}

	/** A finger's down or up on a view, at the phone's time. */
	public static void touch(android.view.View v, int action) {
		long now = android.os.SystemClock.uptimeMillis();
		// Down time and event time are the same current uptime, so the app's hold timing uses the
		// looper's clock; (10, 10) lies inside any view at least that large.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	public static void tap(android.view.View v) {
		touch(v, android.view.MotionEvent.ACTION_DOWN);
		touch(v, android.view.MotionEvent.ACTION_UP);
	}

	public String title() {
		return ((TextView) main.findViewById(R.id.main_title_text)).getText().toString();
	}

	@Override
	public void close() {
		if (controller != null) {
			// Destroying the activity first keeps it from reacting to the connection and the TVs
			// going away.
			controller.pause().stop().destroy();
		}
		RemoteVAF.cancelConn();
		for (TvStandIn tv : tvs) {
			tv.close();
		}
		// Runs what the teardown posted, so nothing left over fires during the next test.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
