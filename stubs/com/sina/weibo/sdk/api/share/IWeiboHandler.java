// Stand-in for the Weibo SDK: receives what IWeiboShareAPI.handleWeiboResponse reads.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}
