/*
 * Stand-in for the WeChat SDK's API object and for the WeChat app itself, neither of which exists
 * here (com.tencent.mm.sdk is not served by any registry). It checks a request as the SDK does
 * before handing it on and keeps the last request it accepted, so a run can read what would have
 * gone to WeChat. As the WeChat app, it answers each request it accepted by starting the app's
 * <package>.wxapi.WXEntryActivity with the user's outcome, which handleIntent hands to the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXApiStandIn implements IWXAPI {
	private static final String TAG = "WXApiStandIn";

	/** The last request accepted on this phone, by any handle; null before the first. */
	private static volatile BaseReq lastReq;

	/** The extra of WeChat's answer that holds its BaseResp.ErrCode. */
	private static final String EXTRA_ERR_CODE = "wx_err_code";

	/** What the user does in WeChat with the requests after this: OK, unless a run or test says. */
	private static volatile int outcome = BaseResp.ErrCode.ERR_OK;

	private final Context context;
	private final String appId;
	private boolean registered;

	WXApiStandIn(Context context, String appId) {
		this.context = context;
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
		context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
				.putExtra(EXTRA_ERR_CODE, outcome).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		// Unlike the SDK, this never calls onReq, and always answers with a SendMessageToWX.Resp
		// that carries only errCode, whatever request was sent.
		if (!intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
		handler.onResp(resp);
		return true;
	}

	/** The user's outcome in WeChat for the requests after this, a BaseResp.ErrCode. */
	public static void setOutcome(int errCode) {
		outcome = errCode;
	}

	public static BaseReq getLastReq() {
		return lastReq;
	}
}
