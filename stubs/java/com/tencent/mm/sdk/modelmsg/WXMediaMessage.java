/*
 * Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk, not served by any registry
 * here): the message a share sends, a description and one media object.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/** Content of a message: an image, for ShareActivity. */
	public interface IMediaObject {
		/** True when the content is there to be sent. */
		boolean checkArgs();
	}

	public String description;
	public IMediaObject mediaObject;

	/** A message is sendable when it has a media object whose content is there. */
	public boolean checkArgs() {
		return mediaObject != null && mediaObject.checkArgs();
	}
}
