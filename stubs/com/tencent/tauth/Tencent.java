// Stand-in for the QQ SDK: the app's entry to QQ's services, made for an app id.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}
}
