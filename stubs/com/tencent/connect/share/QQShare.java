// Stand-in for the QQ SDK: sharing to QQ. QQ is not on this phone, so shareToQQ answers on the
// main looper with IUiListener.onError(UiError(-6, "未安装QQ")), whatever is shared.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQShare {
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_APP_NAME = "appName";
	public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
	public static final int SHARE_TO_QQ_TYPE_IMAGE = 5;
	private static final String TAG = "QQShare";
	private static final int ERROR_QQ_NOT_INSTALLED = -6;

	private final QQToken mToken;

	public QQShare(Context context, QQToken token) {
		mToken = token;
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		Log.d(TAG, "shareToQQ for " + mToken.getAppId() + ": " + params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "未安装QQ"));
			}
		});
	}
}
