/*
 * Plays the smart-home app that drives ScanService: each request() starts the service with a JSON
 * request extra, and a receiver registered before every test collects the JSON responses it
 * broadcasts. answer() takes the first collected response with the wanted action, removing it so
 * the next call finds the next one. Tests scan before connecting, since connecting is only by an
 * IP the scan found; voice commands go to the connected TV and are answered after about three
 * seconds. Timing asserts use the phone's uptime clock.
 */
package com.iflytek.xiri.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.iflytek.xiri.mobile.util.ScanService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tv.TvStandIn;

/**
 * Another app starts ScanService with a JSON "request" extra and reads the answers it
 * broadcasts on com.iflytek.lingxi.smarthome.response.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
	/**
	 * Written by the receiver on the main thread and read and removed by answer() while waiting; a
	 * copy-on-write list lets both happen without a ConcurrentModificationException.
	 */
	private final List<JSONObject> answers = new CopyOnWriteArrayList<JSONObject>();
	private ServiceController<ScanService> service;
	private int startId;

	@Before
	public void listen() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// A broadcast whose response is not JSON fails the test at once.
					answers.add(new JSONObject(intent.getStringExtra("response")));
				} catch (org.json.JSONException e) {
					throw new AssertionError(e);
				}
			}
		}, new IntentFilter("com.iflytek.lingxi.smarthome.response"));
	}

	/** Robolectric keeps static fields between tests; a new process has not run the service yet. */
	@After
	public void freshProcess() {
		ScanService.isLXControl = false;
	}

	/** Starts the service with a request, as the smart-home app does. */
	private void request(String json) {
		Intent intent = new Intent().setClassName("com.iflytek.xiri.mobile", ScanService.class.getName())
				.putExtra("request", json);
		// The first request creates the service; later ones reuse the same instance with a new
		// intent, as repeated startService calls would.
		if (service == null) {
			service = Robolectric.buildService(ScanService.class, intent).create();
		} else {
			service.withIntent(intent);
		}
		// Each start gets a new start id, 1, 2, 3 and so on, like distinct starts of a running
		// service.
		service.startCommand(0, ++startId);
	}

	/** The next answer for this action, waited for up to ms. */
	private JSONObject answer(String action, long ms) throws Exception {
		// A one-element array lets the lambda hand out its result, since captured locals must be
		// effectively final.
		JSONObject[] found = new JSONObject[1];
		Wait.until(ms, () -> {
			for (JSONObject a : answers) {
				if (action.equals(a.optString("action"))) {
					// Removing while iterating is allowed here: the copy-on-write iterator walks a
					// snapshot.
					answers.remove(a);
					found[0] = a;
					return true;
				}
			}
			return false;
		});
		// Null after the wait means no answer with this action came in time.
		assertNotNull("no " + action + " answer", found[0]);
		return found[0];
	}

	private void scan() throws Exception {
		request("{\"action\":\"scanDevices\"}");
		answer("scanResponse", 6000);
	}

	private JSONObject connect(TvStandIn tv, long ms) throws Exception {
		request("{\"action\":\"connectDevice\",\"command\":{\"params\":{\"ip\":\"" + tv.address + "\"}}}");
		return answer("connectDevice", ms);
	}

	/** The TV "Hall", found by a scan and connected through the service. */
	private TvStandIn connectedHall(Phone phone) throws Exception {
		TvStandIn tv = phone.tv("Hall");
		scan();
		connect(tv, 5000);
		return tv;
	}

	private void voice(String cmdId, String rawcommand) {
		request("{\"action\":\"voiceCommand\",\"deviceId\":\"smarttv\",\"cmdId\":\"" + cmdId + "\",\"rawcommand\":"
				+ JSONObject.quote(rawcommand) + "}");
	}

	@Test
	public void scanDevicesBroadcastsBothTvsAfterThreeSeconds() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn hall = phone.tv("Hall");
			// A TV without a device id is reported with its IP as mac.
			phone.tv("Den").deviceId = "";
			long start = SystemClock.uptimeMillis();
			request("{\"action\":\"scanDevices\"}");
			JSONObject found = answer("scanResponse", 6000);
			// The scan answers only after at least three seconds of the phone's clock.
			assertTrue(SystemClock.uptimeMillis() - start >= 3000);
			assertEquals(2, found.getInt("found"));
			assertEquals(0, found.getJSONObject("status").getInt("code"));
			Map<String, String> macs = new HashMap<String, String>();
			JSONArray devices = found.getJSONArray("deviceFounds");
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				macs.put(d.getString("deviceName") + "@" + d.getString("ip"), d.getString("mac"));
			}
			// Hall is reported with its device id as mac; Den, whose id is empty, with its IP.
			assertEquals(Map.of("Hall@127.0.0.2", hall.deviceId, "Den@127.0.0.3", "127.0.0.3"), macs);
		}
	}

	@Test
	public void connectDeviceConnectsAndAnswersWithTheTvsNameAndMac() throws Exception {
		try (Phone phone = new Phone()) {
			phone.tv("Hall");
			TvStandIn den = phone.tv("Den");
			scan();
			JSONObject answer = connect(den, 5000);
			assertEquals(0, answer.getJSONObject("status").getInt("code"));
			assertEquals("Den", answer.getString("deviceName"));
			assertEquals(den.deviceId, answer.getString("mac"));
			assertEquals("127.0.0.3", answer.getString("ip"));
			// Exactly one init reached Den: connecting sends it once.
			assertEquals(1, den.received("init").size());
		}
	}

	@Test
	public void voiceCommandSendsTheTextAndAnswersAfterThreeSeconds() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = connectedHall(phone);
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><nlp><rawtext>打开电视</rawtext></nlp>";
			long start = SystemClock.uptimeMillis();
			voice("7", xml);
			JSONObject answer = answer("voiceCommand", 5000);
			assertTrue(SystemClock.uptimeMillis() - start >= 3000);
			assertEquals("7", answer.getString("cmdId"));
			assertEquals(0, answer.getJSONObject("status").getInt("code"));
			assertEquals("打开电视", answer.getJSONObject("status").getString("info"));
			List<String> results = tv.received("onResult");
			assertEquals(1, results.size());
			// The TV receives the raw XML unchanged under NLP2, while the answer carries only the
			// rawtext element's text.
			assertEquals(xml, new JSONObject(results.get(0)).getString("NLP2"));
			// Plain text is answered as it is.
			voice("8", "换台");
			assertEquals("换台", answer("voiceCommand", 5000).getJSONObject("status").getString("info"));
			// The second command also reaches the TV, making two results in all.
			assertTrue(Wait.until(2000, () -> tv.received("onResult").size() == 2));
		}
	}

	@Test
	public void silentTvAnswersMinus2001AfterFiveSecondsAndVoiceIsRefused() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn hall = phone.tv("Hall");
			TvStandIn den = phone.tv("Den");
			den.answering = false;
			scan();
			assertEquals(0, connect(hall, 5000).getJSONObject("status").getInt("code"));
			// Switching to a TV that never answers: no success carried over from the first one.
			long start = SystemClock.uptimeMillis();
			JSONObject answer = connect(den, 7000);
			// A silent TV is given up on only after five seconds; 7 s leaves room for that.
			assertTrue(SystemClock.uptimeMillis() - start >= 5000);
			assertEquals(-2001, answer.getJSONObject("status").getInt("code"));
			assertEquals("127.0.0.3", answer.getString("ip"));
			assertTrue(den.received("init").size() > 0);
			// Not connected: a voice command is refused at once and nothing reaches a TV.
			voice("9", "换台");
			// 100 ms is enough because the refusal does not wait for the three-second delay.
			JSONObject refused = answer("voiceCommand", 100);
			assertEquals(-2001, refused.getJSONObject("status").getInt("code"));
			assertEquals("9", refused.getString("cmdId"));
			assertTrue(hall.received("onResult").isEmpty() && den.received("onResult").isEmpty());
		}
	}

	@Test
	public void connectDeviceToAnIpTheScanDidNotFindConnectsNothing() throws Exception {
		// No Phone and no scan here, so the IP cannot be among the found devices.
		request("{\"action\":\"connectDevice\",\"command\":{\"params\":{\"ip\":\"127.0.0.99\"}}}");
		// false means no answer of any kind arrived within 300 ms.
		assertFalse(Wait.until(300, () -> !answers.isEmpty()));
	}

	@Test
	public void xmlWithoutRawtextOrMalformedIsAnsweredWithTheCommandItself() throws Exception {
		try (Phone phone = new Phone()) {
			connectedHall(phone);
			String noRawtext = "<?xml version=\"1.0\"?><nlp><text>换台</text></nlp>";
			String malformed = "<?xml version=\"1.0\"?><nlp><rawtext>换台</nlp>";
			voice("3", noRawtext);
			voice("4", malformed);
			// Answers come back in the order the commands were sent: 3 first, then 4.
			assertEquals(noRawtext, answer("voiceCommand", 5000).getJSONObject("status").getString("info"));
			JSONObject answer = answer("voiceCommand", 2000);
			assertEquals("4", answer.getString("cmdId"));
			assertEquals(malformed, answer.getJSONObject("status").getString("info"));
		}
	}

	@Test
	public void voiceCommandWithoutRawcommandDoesNotResendThePreviousOne() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = connectedHall(phone);
			voice("6", "换台");
			answer("voiceCommand", 5000);
			request("{\"action\":\"voiceCommand\",\"deviceId\":\"smarttv\",\"cmdId\":\"7\"}");
			// 3.5 s covers the three-second answer delay, and no answer may come at all.
			assertFalse(Wait.until(3500, () -> !answers.isEmpty()));
			assertEquals(1, tv.received("onResult").size());
		}
	}

	@Test
	public void twoVoiceCommandsWithinThreeSecondsAreEachAnsweredWithTheirOwnIdAndText() throws Exception {
		try (Phone phone = new Phone()) {
			connectedHall(phone);
			voice("8", "换台");
			voice("9", "打开电视");
			JSONObject first = answer("voiceCommand", 5000);
			assertEquals("8", first.getString("cmdId"));
			assertEquals("换台", first.getJSONObject("status").getString("info"));
			JSONObject second = answer("voiceCommand", 2000);
			assertEquals("9", second.getString("cmdId"));
			assertEquals("打开电视", second.getJSONObject("status").getString("info"));
		}
	}

	@Test
	public void connectionLostAfterAVoiceCommandIsAnsweredWithTheRequestsId() throws Exception {
		try (Phone phone = new Phone()) {
			TvStandIn tv = connectedHall(phone);
			voice("10", "换台");
			// Closing the TV right after sending drops the connection before the three-second
			// answer is due.
			tv.close();
			JSONObject answer = answer("voiceCommand", 5000);
			assertEquals(-2001, answer.getJSONObject("status").getInt("code"));
			assertEquals("10", answer.getString("cmdId"));
		}
	}
}
