/*
 * Checks that app start, resume and a TV connection each reach FlowerCollector with the stored
 * device id. freshProcess clears the static Collector before each test. The test records the event
 * count and starts a Phone whose TV answers discovery on a single port. It then waits for the
 * connection event, pauses and resumes, and compares the event ids logged since.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.sunflower.FlowerCollector;
import com.iflytek.vaf.mobie.Collector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.TvStandIn;

/** App start, resume and a TV connection reach the analytics SDK with the device id. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {
	/**
	 * Robolectric keeps static fields from test to test, so the Collector made in an earlier test
	 * would still read that test's (gone) preferences; a new process starts without one.
	 */
	@Before
	public void freshProcess() throws Exception {
		java.lang.reflect.Field collector = Collector.class.getDeclaredField("mCollector");
		collector.setAccessible(true);
		collector.set(null, null);
	}

	private static List<JSONObject> since(int from) {
		List<JSONObject> all = FlowerCollector.getEvents();
		// Copies the tail, so events logged later do not change the list under the assertions.
		return new ArrayList<JSONObject>(all.subList(from, all.size()));
	}

	private static List<String> ids(List<JSONObject> events) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject e : events) {
			// A log without event.id yields an empty id instead of throwing.
			ids.add(e.optJSONObject("log").optString("event.id"));
		}
		return ids;
	}

	@Test
	public void startResumeAndConnectionAreLoggedWithTheDeviceId() throws Exception {
		// The id UUID.init stored on an earlier start.
		RuntimeEnvironment.getApplication().getSharedPreferences("UUID", 0).edit().putString("uuid", "phone-id").commit();
		int from = FlowerCollector.getEvents().size();
		try (Phone phone = new Phone()) {
			TvStandIn tv = phone.tv("Hall");
			// Only this port answers discovery.
			tv.discoveryPorts = new int[] {3402};
			phone.start();
			// Discovery and connection run on real threads; up to 15 s is allowed.
			assertTrue(Wait.until(15000, () -> ids(since(from)).contains("connectTv")));
			phone.controller.pause().resume();
			List<JSONObject> events = since(from);
			// Two startup events come from the start, then the connection, then one more startup
			// from the resume.
			assertEquals(List.of("startup", "startup", "connectTv", "startup"), ids(events));
			// Only the first startup event is checked for the signPublickey field.
			assertTrue(events.get(0).getJSONObject("log").getJSONObject("value").has("signPublickey"));
			JSONObject connect = events.get(2).getJSONObject("log").getJSONObject("value");
			assertEquals(tv.deviceId, connect.getString("tv_uuid"));
			// The connection event also names the TV type the phone saw.
			assertEquals("ifly", connect.getString("tvType"));
			for (JSONObject e : events) {
				assertEquals("tv_yd", e.getString("type"));
				assertEquals("phone-id", e.getJSONObject("params").getString("deviceid"));
			}
		}
	}
}
