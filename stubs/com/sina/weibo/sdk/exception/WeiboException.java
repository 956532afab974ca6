// Stand-in for the Weibo SDK: an error reported by a Weibo call.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
