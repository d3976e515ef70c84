/*
 * Stand-in for the WeChat SDK's API object and for the WeChat app itself, neither of which exists
 * here (com.tencent.mm.sdk is not served by any registry). It checks a request as the SDK does
 * before handing it on and keeps the last request it accepted, so a run can read what would have
 * gone to WeChat. WeChat never answers here, so no IWXAPIEventHandler is called.
 */
package com.tencent.mm.sdk.openapi;

import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXApiStandIn implements IWXAPI {
	private static final String TAG = "WXApiStandIn";

	/** The last request accepted on this phone, by any handle; null before the first. */
	private static volatile BaseReq lastReq;

	private final String appId;
	private boolean registered;

	WXApiStandIn(String appId) {
		this.appId = appId;
	}

	/**
	 * Takes a non-empty appId that matches the one the handle was made with, if it was made with
	 * one.
	 */
	@Override
	public boolean registerApp(String appId) {
		if (appId == null || appId.length() == 0 || (this.appId != null && !this.appId.equals(appId))) {
			Log.w(TAG, "registerApp refused: " + appId);
			return false;
		}
		registered = true;
		return true;
	}

	/**
	 * Accepts a request only after registerApp, and only when the request passes its own check
	 * (for a share: a message with content, a known scene).
	 */
	@Override
	public boolean sendReq(BaseReq req) {
		if (!registered) {
			Log.w(TAG, "sendReq refused: app not registered");
			return false;
		}
		if (req == null || !req.checkArgs()) {
			Log.w(TAG, "sendReq refused: request incomplete");
			return false;
		}
		lastReq = req;
		Log.i(TAG, "sendReq accepted: " + req.transaction);
		return true;
	}

	public static BaseReq getLastReq() {
		return lastReq;
	}
}
