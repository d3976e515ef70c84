/*
 * Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk, not served by any registry here):
 * a request the app hands to WeChat. Only what ShareActivity uses, plus the check the stand-in
 * makes before accepting a request.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** The caller's tag for this request. */
	public String transaction;

	/** True when the request carries everything WeChat needs to act on it. */
	public abstract boolean checkArgs();
}
