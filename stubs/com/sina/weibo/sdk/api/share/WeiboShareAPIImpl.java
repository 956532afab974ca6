// Stand-in for the Weibo SDK: IWeiboShareAPI on a phone without Weibo. registerApp and
// sendRequest answer false and send nothing, as Weibo is not installed. handleWeiboResponse
// reads a result intent as Weibo would deliver it to the sharing activity: the int extra
// "_weibo_resp_errcode" (a WBConstants.ErrorCode) and the optional string extra
// "_weibo_resp_errstr" become a BaseResponse passed to onResponse. An intent without the code is
// not Weibo's: it answers false and calls nothing.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

class WeiboShareAPIImpl implements IWeiboShareAPI {
	private static final String TAG = "WeiboShareAPI";
	private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
	private static final String EXTRA_ERR_STR = "_weibo_resp_errstr";
	private final String mAppKey;

	WeiboShareAPIImpl(String appKey) {
		mAppKey = appKey;
	}

	@Override
	public boolean registerApp() {
		Log.d(TAG, "registerApp " + mAppKey + ": Weibo is not installed");
		return false;
	}

	@Override
	public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
			String token, WeiboAuthListener listener) {
		Log.d(TAG, "sendRequest " + request.transaction + ": Weibo is not installed");
		return false;
	}

	@Override
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResponse response = new BaseResponse();
		response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
		response.errMsg = intent.getStringExtra(EXTRA_ERR_STR);
		handler.onResponse(response);
		return true;
	}
}
