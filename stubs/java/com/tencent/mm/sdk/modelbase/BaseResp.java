/*
 * Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk, not served by any registry here):
 * WeChat's answer to a request, read by ShareActivity.onResp.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/** Result codes that errCode takes. */
	public interface ErrCode {
		/**
		 * The SDK's ErrCode also has ERR_COMM, ERR_SENT_FAILED and ERR_UNSUPPORT.
		 */
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
