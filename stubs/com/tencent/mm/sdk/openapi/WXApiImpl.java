// Stand-in for the WeChat SDK: IWXAPI on a phone without WeChat. registerApp and sendReq answer
// false, as WeChat is not installed. handleIntent reads a result intent as WeChat would send it
// to the app's WXEntryActivity: the int extra "_wxapi_baseresp_errcode" (a BaseResp.ErrCode) and
// the optional string extra "_wxapi_baseresp_errstr" become a BaseResp passed to onResp. An
// intent without the code is not WeChat's: handleIntent answers false and calls nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

class WXApiImpl implements IWXAPI {
	private static final String TAG = "WXApi";
	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
	private final String mAppId;

	WXApiImpl(String appId) {
		mAppId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		Log.d(TAG, "registerApp " + appId + ": WeChat is not installed");
		return false;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		Log.d(TAG, "sendReq " + req.transaction + " from " + mAppId + ": WeChat is not installed");
		return false;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResp resp = new BaseResp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
		resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
		handler.onResp(resp);
		return true;
	}
}
