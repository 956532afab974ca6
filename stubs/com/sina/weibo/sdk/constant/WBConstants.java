// Stand-in for the Weibo SDK: the codes of a share result (BaseResponse.errCode).
package com.sina.weibo.sdk.constant;

public class WBConstants {
	public interface ErrorCode {
		int ERR_OK = 0;
		int ERR_CANCEL = 1;
	}
}
