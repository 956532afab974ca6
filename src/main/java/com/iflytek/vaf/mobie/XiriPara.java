/*
 * Holds voice-service parameters in static fields that are filled from a JSON init string and read
 * back through static getters. loadInitPara reads the channel, the port, a nested manifest with
 * TTS and REC blocks, and a nested device id, then adjusts the REC init string with the app id and
 * device uuid. loadStartPara builds the recognition start string from recPara, adding the device
 * uuid, a port-dependent muuid and the TTS app id, so it relies on loadInitPara having run first.
 */
package com.iflytek.vaf.mobie;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class XiriPara {
	private static final String TAG = XiriPara.class.getSimpleName();
	public static final String APPID = "YOUR_APPID";
	/**
	 * Shared by both loaders; a block that is missing or unparsable leaves its fields at their
	 * previous or initial values.
	 */
	private static String TTS_APPID = "";
	private static String TTS_INIT = "";
	private static String TTS_PARA = "";
	private static String Version = "";
	private static String REC_NLP = "";
	private static String REC_INIT = "";
	private static int REC_RATE = 0;
	private static String REC_ENT = "";
	private static String DeviceID_UUID = "";
	private static String START_RecPara = "";
	private static String talkStates = "";
	/**
	 * Stays -1 when the JSON has no requestport.
	 */
	private static int SERVER_PORT = -1;
	private static String TV_CHANNAL = "";

	public static void loadInitPara(Context context, String VafInitPara,
			TVFinder.TVInfo tv) {
		JSONObject jobj = null;
		MyLog.d(TAG, "loadInitPara: " + VafInitPara);
		try {
			jobj = new JSONObject(VafInitPara);
		} catch (JSONException e) {
			e.printStackTrace();
			// An unparsable init string returns before any field is touched.
			return;
		}

		// appid是否已经被替换为电视appid的标识
		boolean appidreplaced = jobj.optBoolean("appidreplaced", false);

		JSONObject mainfest = null;
		String mainfestStr = jobj.optString("manifest", "");
		Log.d(TAG, "mainfestStr: " + mainfestStr);
		try {
			mainfest = new JSONObject(mainfestStr);
		} catch (JSONException e) {
			e.printStackTrace();
			// Read as an empty manifest: Version is cleared and TTS and REC keep their values.
			mainfest = new JSONObject();
		}
		TV_CHANNAL = jobj.optString("tvchannel");
		SERVER_PORT = jobj.optInt("requestport", -1);

		Version = mainfest.optString("Version");
		JSONObject TTS;
		try {
			// getJSONObject throws when TTS is missing or not an object, so the three TTS fields
			// keep their old values; inside a present block, a missing key sets that field to "".
			TTS = mainfest.getJSONObject("TTS");
			TTS_APPID = TTS.optString("appid", "");
			TTS_INIT = TTS.optString("INIT", "");
			TTS_PARA = TTS.optString("PARA", "");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject REC;
		try {
			REC = mainfest.getJSONObject("REC");
			MyLog.d(TAG, "REC: " + REC.toString());
			REC_NLP = REC.optString("NLP", "");
			REC_INIT = REC.optString("INIT", "");
			// Defaults to 0 when RATE is absent.
			REC_RATE = REC.optInt("RATE", 0);
			REC_ENT = REC.optString("ENT", "");
			
			if(!appidreplaced && !"".equals(TTS_APPID)) {
				MyLog.d(TAG, "init REC_INIT before replace : "+REC_INIT);
				// Runs only when the flag says the app id is not yet replaced and a TTS appid is
				// known. It swaps ",appid=<TTS appid>" for ",appid=" + APPID, so the TTS block must
				// be read first;
				// "x,appid=abc" with TTS appid "abc" becomes "x,appid=YOUR_APPID".
				REC_INIT = REC_INIT.replace(",appid="+TTS_APPID, ",appid="+APPID);
				MyLog.d(TAG, "init REC_INIT after replace : "+REC_INIT);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The deviceid value is itself a JSON string; if it is absent or not an object, the
			// exception skips this block and DeviceID_UUID keeps its previous value.
			JSONObject deviceid = new JSONObject(jobj.optString("deviceid",
					""));

			DeviceID_UUID = deviceid.optString("uuid", "");
			if (!"".equals(DeviceID_UUID)) {
				// Appended after the appid swap, so "x,appid=YOUR_APPID" with uuid "u1" becomes
				// "x,appid=YOUR_APPID,dvc=u1".
				REC_INIT += ",dvc=" + DeviceID_UUID;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		MyLog.d(TAG, "init REC_INIT: " + REC_INIT);
		MyLog.d(TAG, "DeviceID_UUID: " + DeviceID_UUID);

		// The same string is parsed again by loadStartPara, which then sees the DeviceID_UUID and
		// TTS_APPID just set above.
		if (jobj.has("recPara") && jobj.has("talkStates")) {
			// initPara里已包含了startPara，则直接调用startPara的加载了。
			loadStartPara(context, VafInitPara, tv);
		}
	}

	public static void loadStartPara(Context context, String VafInitPara,
			TVFinder.TVInfo tv) {
		JSONObject jobj = null;
		MyLog.d(TAG, "loadStartPara: " + VafInitPara);
		try {
			jobj = new JSONObject(VafInitPara);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		START_RecPara = jobj.optString("recPara", "");

		// Drops every "vad_enable=0," substring, so "vad_enable=0,rate=16000" becomes
		// "rate=16000"; a trailing "vad_enable=0" with no comma stays.
		START_RecPara = START_RecPara.replace("vad_enable=0,", "");

		if (!"".equals(DeviceID_UUID)) {
			START_RecPara += ",dvc=" + DeviceID_UUID + ",uuid="
					+ DeviceID_UUID;
		}

		// The prefix follows the TV port: 3402 gives ifly_, 9402 gives xiri_, and any other port
		// adds nothing. tv is only dereferenced when the stored UUID is non-empty.
		if (!"".equals(UUID.getUUID(context))) {
			if (tv.getPort() == 3402) {
				START_RecPara += ",itv_muuid=ifly_" + UUID.getUUID(context);
			} else if (tv.getPort() == 9402) {
				START_RecPara += ",itv_muuid=xiri_" + UUID.getUUID(context);
			}
		}

		// 识别语义中需加入APPID串
		if (!START_RecPara.contains("caller.appid")){
			// TTS_APPID comes from the last loadInitPara; before any such call it is "" and the
			// key gets an empty value.
			START_RecPara += ",caller.appid=" + TTS_APPID;
		}
		
		// Becomes "" when talkStates is absent.
		talkStates = jobj.optString("talkStates", "");

		MyLog.d(TAG, "recPara: " + START_RecPara);
		MyLog.d(TAG, "gTalkStates: " + talkStates);
	}

	public static int getServerPort() {
		return SERVER_PORT;
	}

	public static String getAppid() {
		return APPID;
	}

	public static String getTTS_APPID() {
		return TTS_APPID;
	}

	public static String getTTS_INIT() {
		return TTS_INIT;
	}

	public static String getTTS_PARA() {
		return TTS_PARA;
	}

	public static String getVersion() {
		return Version;
	}

	/**
	 * Assigns the static field and returns the new value.
	 */
	public static String setVersion(String Version) {
		return XiriPara.Version = Version;
	}

	public static String getREC_NLP() {
		return REC_NLP;
	}

	public static String getREC_INIT() {
		return REC_INIT;
	}

	public static int getREC_RATE() {
		return REC_RATE;
	}

	public static String getREC_ENT() {
		return REC_ENT;
	}

	public static String getDeviceID_UUID() {
		return DeviceID_UUID;
	}

	public static String getSTART_RecPara() {
		return START_RecPara;
	}

	public static String getTalkStates() {
		return talkStates;
	}

	public static String getCurrentChannal() {
		return TV_CHANNAL;
	}

}
