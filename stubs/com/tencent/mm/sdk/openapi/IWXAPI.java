// Stand-in for the WeChat SDK: the app's link to WeChat. WeChat is not on this phone; see
// WXApiImpl for what the stand-in answers and the result intent's extras.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
