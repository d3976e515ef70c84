/*
 * Stand-in for the WeChat SDK's WXTextObject (com.tencent.mm.sdk, not served by any registry
 * here): a text to share. ShareActivity uses its text as the message's description.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * Unlike the SDK's WXTextObject, this one is no WXMediaMessage.IMediaObject.
 */
public class WXTextObject {
	public String text;
}
