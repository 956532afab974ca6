// Stand-in for the analytics SDK (maker's usage-log service). There is no log server here: each
// event is written to the log and kept, with the parameters set at that moment (such as
// "deviceid"), in a list a run or test reads through getEvents(). Each kept event is
// {"type": ..., "log": <the event>, "params": {...}, "props": {...}}. With uncaught-exception
// capture on, a crash is kept as an event of type "crash" before the previous handler runs.
package com.iflytek.sunflower;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowerCollector {
	private static final String TAG = "FlowerCollector";
	private static final Map<String, String> sParams = new HashMap<String, String>();
	private static final List<JSONObject> sEvents = new ArrayList<JSONObject>();
	private static boolean sDebug = false;
	private static boolean sCapture = false;

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static synchronized void setParameter(String key, String value) {
		if (sDebug) {
			Log.d(TAG, "setParameter " + key + "=" + value);
		}
		sParams.put(key, value);
	}

	public static synchronized void setCaptureUncaughtException(boolean capture) {
		if (!capture || sCapture) {
			return;
		}
		sCapture = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				JSONObject crash = new JSONObject();
				try {
					crash.put("thread", t.getName());
					crash.put("exception", String.valueOf(e));
				} catch (JSONException je) {
				}
				onLog(null, crash, "crash", new HashMap<String, String>());
				if (previous != null) {
					previous.uncaughtException(t, e);
				}
			}
		});
	}

	public static synchronized void onLog(Context context, JSONObject log, String type, Map<String, String> props) {
		JSONObject event = new JSONObject();
		try {
			event.put("type", type);
			event.put("log", log);
			event.put("params", new JSONObject(sParams));
			event.put("props", new JSONObject(props));
		} catch (JSONException e) {
			Log.e(TAG, "onLog", e);
			return;
		}
		Log.i(TAG, event.toString());
		sEvents.add(event);
	}

	/** The events logged so far, oldest first. */
	public static synchronized List<JSONObject> getEvents() {
		return new ArrayList<JSONObject>(sEvents);
	}
}
