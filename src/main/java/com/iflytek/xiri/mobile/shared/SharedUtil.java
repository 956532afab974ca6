/*
 * Static helpers used around sharing, with no state between calls. Two builders produce Collector
 * events made of an event id, a millisecond timestamp and a nested value object. isInstallApp asks
 * the PackageManager whether a package exists, bmpToByteArray turns a bitmap into PNG bytes, and
 * deleteDir removes a tree depth first.
 */
package com.iflytek.xiri.mobile.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.text.TextUtils;

import com.iflytek.vaf.mobie.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for sharing the TV screenshot: Collector events for share clicks and results, the
 * installed-app check, bitmap bytes for thumbnails and removal of the share cache folder.
 */
public class SharedUtil {
	private static final String TAG = "SharedUtil";

	/**
	 * A "shareClick" event naming the platform ("Friends", "WeChat", "QQ" or "WeiBo"), or null
	 * when it cannot be built.
	 */
	public static JSONObject getCollectorClickJO(String platform) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("event.id", "shareClick");
			// Wall-clock milliseconds taken when the event is built.
			jsonObject.put("ts", System.currentTimeMillis());
			JSONObject value = new JSONObject();
			value.put("platform", platform);
			jsonObject.put("value", value);
		} catch (JSONException e) {
			MyLog.e(TAG, "getCollectorClickJO: " + e.getMessage());
			return null;
		}
		return jsonObject;
	}

	/**
	 * A "shareBack" event with the platform and its result code (1 success, 2 cancel, 3 error).
	 * The message, "code_message" detail of an error, is left out when empty. Null when the event
	 * cannot be built.
	 */
	public static JSONObject getCollectorBackJO(String platform, int resultCode, String message) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("event.id", "shareBack");
			jsonObject.put("ts", System.currentTimeMillis());
			JSONObject value = new JSONObject();
			value.put("platform", platform);
			// Example: a cancelled WeChat share with no message gives the value
			// {"platform":"WeChat","result":2}.
			value.put("result", resultCode);
			// TextUtils.isEmpty treats null and "" alike, so both leave the key out.
			if (!TextUtils.isEmpty(message)) {
				value.put("message", message);
			}
			jsonObject.put("value", value);
		} catch (JSONException e) {
			MyLog.e(TAG, "getCollectorBackJO: " + e.getMessage());
			return null;
		}
		return jsonObject;
	}

	public static boolean isInstallApp(String pkgName, Context context) {
		try {
			// Only existence is asked for: flags 0 fetches no extra details, and any installed
			// version counts.
			context.getPackageManager().getPackageInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.d(TAG, pkgName + " not installed");
			return false;
		}
	}

	/**
	 * The bitmap as PNG bytes; with needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect on the output.
		bmp.compress(CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycled only after compress has read the pixels; the caller must not draw the
			// bitmap after passing true.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteDir(File dir) {
		// listFiles gives null for a plain file or an unreadable folder, so the recursion stops
		// there and only the entry itself is deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		// A folder is deleted last, once it is empty; a failure is only logged and the caller is
		// not told.
		if (!dir.delete()) {
			MyLog.d(TAG, "cannot delete " + dir.getPath());
		}
	}
}
