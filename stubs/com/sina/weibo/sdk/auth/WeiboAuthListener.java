// Stand-in for the Weibo SDK: the outcome of a Weibo sign-in; onComplete carries the token's
// values (see Oauth2AccessToken.parseAccessToken).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
