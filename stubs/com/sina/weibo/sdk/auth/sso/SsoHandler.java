// Stand-in for the Weibo SDK: sign-in through the Weibo app, for an activity and its AuthInfo.
// Weibo is not on this phone, so it holds nothing.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}
}
