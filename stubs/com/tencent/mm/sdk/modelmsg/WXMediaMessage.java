// Stand-in for the WeChat SDK: a message to share, with its content and a thumbnail.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/** Content of a message, such as WXImageObject. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public byte[] thumbData;
}
