/*
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk, not served by any registry here):
 * the app's handle on WeChat, made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The SDK's IWXAPI has more methods, such as isWXAppInstalled and unregisterApp.
 */
public interface IWXAPI {
	/** Registers the app with WeChat under appId; true when WeChat took it. */
	boolean registerApp(String appId);

	/** Hands req to WeChat; true when WeChat accepted it. */
	boolean sendReq(BaseReq req);

	/** Hands WeChat's answer in intent to handler; false when intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
