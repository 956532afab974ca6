// Stand-in for the Weibo SDK: the share result Weibo returns to the app. The stand-in
// IWeiboShareAPI.handleWeiboResponse builds it from the extras of the result intent.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
