// Stand-in for the Weibo SDK: a message to share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public ImageObject imageObject;
}
