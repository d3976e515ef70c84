/*
 * Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk, not served by any registry
 * here): the request that sends a message to a chat or to the Moments timeline.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** Scenes: a chat, or the Moments timeline. */
		public static final int WXSceneSession = 0;
		/**
		 * The SDK also defines WXSceneFavorite (2), which checkArgs here refuses.
		 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		/** Sendable when the message is and the scene is one of the two known ones. */
		@Override
		public boolean checkArgs() {
			return message != null && message.checkArgs()
					&& (scene == WXSceneSession || scene == WXSceneTimeline);
		}
	}

	/** WeChat's answer to a Req. */
	public static class Resp extends BaseResp {
	}
}
