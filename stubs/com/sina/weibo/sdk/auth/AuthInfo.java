// Stand-in for the Weibo SDK: the app's Weibo key, the page Weibo returns to after sign-in, and
// the permissions asked for. Weibo is not on this phone, so nothing reads them.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
