// Stand-in for the QQ SDK: the app's QQ credentials (its app id; no user has signed in).
package com.tencent.connect.auth;

public class QQToken {
	private final String mAppId;

	QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}
}
