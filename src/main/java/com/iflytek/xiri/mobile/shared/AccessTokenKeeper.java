/*
 * Saves the four parts of a Weibo Oauth2AccessToken (uid, token, refresh token and expiry time)
 * under fixed keys in one private preferences file, and rebuilds a token from them. The writer and
 * the reader share only the file name and the keys, so a change to either has to be made in both.
 * Neither method keeps any state between calls.
 */
package com.iflytek.xiri.mobile.shared;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in private preferences, so a later share can reuse the token an
 * earlier authorization returned.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_access_token";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";

	/**
	 * Stores the token; a null context or token stores nothing.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (context == null || token == null) {
			return;
		}
		// MODE_PRIVATE limits the file to this app; readAccessToken opens the same name.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit writes synchronously, so a read straight after sees the new values.
		editor.commit();
	}

	/**
	 * The stored token, empty (no token, uid or expiry) when none was written; null for a null
	 * context.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		if (context == null) {
			return null;
		}
		// A new object on every call, so changing it does not touch what is stored.
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
