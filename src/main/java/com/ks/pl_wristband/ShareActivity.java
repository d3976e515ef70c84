/*
 * Shows a shareable card for one day's sleep or activity, chosen by the "isSleep" extra, and sends
 * a screenshot of it to WeChat as an image. onCreate reads the extras, fills the date line, runs
 * one of the two page loaders and registers with WeChat last, so wxapi exists before any click or
 * onNewIntent reaches it. A share draws the window's decor view into a bitmap and wraps it in a
 * WeChat image message for either a chat or the timeline. WeChat's reply ends in onResp, which
 * maps the error code to a toast.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.vo.SportData;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Calendar;
import java.util.Date;

public class ShareActivity extends Activity implements OnClickListener,IWXAPIEventHandler
{
	/**
	 * The same id is used both to create the WeChat API object and to register it.
	 */
	private static final String APPID_WX = "WX_APP_ID_PLACEHOLDER";
	
	private TextView dataView;
	private TextView textView;
	
	/**
	 * Both values come from the launching intent; date must be non-null because initView passes it
	 * to Calendar.setTime.
	 */
	private boolean isSleep;
	private Date date;
	
	private IWXAPI wxapi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.activity_share);
		
		// A missing extra means false, so the activity page is shown.
		isSleep = getIntent().getBooleanExtra("isSleep", false);
		date = (Date) getIntent().getSerializableExtra("date");
		
		initView();
		if(isSleep)
		{
			loadSleepPage();
		}
		else
		{
			loadActPage();
		}
		
		registerWx();	//向微信注册
	}
	
	/**
	 * WeChat's answer to a share, through the manifest's wxapi.WXEntryActivity, goes to onResp.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		wxapi.handleIntent(intent, this);
	}
	
	/**
	 * 向微信注册
	 */
	private void registerWx()
	{
		wxapi = WXAPIFactory.createWXAPI(this, APPID_WX, true);
		wxapi.registerApp(APPID_WX);
	}
	
	private void initView()
	{
		dataView = (TextView) this.findViewById(R.id.data);
		textView = (TextView) this.findViewById(R.id.text);
		TextView dateView = (TextView) this.findViewById(R.id.date);
		
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1 below: a date in March gives MONTH 2 and is
		// shown as 3.
		c.setTime(this.date);
		dateView.setText(this.getString(R.string.share_date, c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1,c.get(Calendar.DAY_OF_MONTH)));
	}
	
	private void loadSleepPage()
	{
		ImageView sunMoon = (ImageView) this.findViewById(R.id.sunOrMoon);
		// Sleep pages swap in the moon icon, a dark top background and the sleep photo over the
		// layout's defaults.
		sunMoon.setImageResource(R.drawable.moon);
		
		View top = this.findViewById(R.id.top);
		top.setBackgroundColor(Color.parseColor("#02114f"));
		
		ImageView image = (ImageView) this.findViewById(R.id.image);
		image.setImageResource(R.drawable.sleep_photo);
		
		SleepData data = (SleepData) getIntent().getSerializableExtra("data");
		String time = null;
		// With no sleep data every duration reads as 0 hours 0 minutes and the start and end times
		// as "--:--".
		if(data == null)
		{
			time = fommatTime(0);
			textView.setText(this.getString(R.string.share_text_sleep, fommatTime(0),fommatTime(0),"--:--","--:--"));
		}
		else
		{
			time = fommatTime(data.getSleepTime());
			textView.setText(this.getString(R.string.share_text_sleep, fommatTime(data.getDeepTime()),fommatTime(data.getLowTime()),fillZero(data.getStartHour())+":"+fillZero(data.getStartMin()),fillZero(data.getEndHour())+":"+fillZero(data.getEndMin())));
		}
		
		// The total sleep string is located inside the formatted line and enlarged to 40 (dip
		// units, since the second argument is true); indexOf takes its first occurrence.
		String dataStr = this.getString(R.string.share_data_sleep, time);
		SpannableString snp = new SpannableString(dataStr);
		int start = dataStr.indexOf(time);
		int end = dataStr.indexOf(time) + time.length();
		snp.setSpan(new AbsoluteSizeSpan(40, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		dataView.setText(snp);
	}
	
	private String fillZero(int num)
	{
		// Pads to two digits for clock display: 7 becomes "07", 12 stays "12".
		return num < 10 ? "0"+num : num+"";
	}
	
	/**
	 * Splits a count of minutes into hours and minutes with the localized units between, minutes
	 * unpadded: 125 gives 2, the hour unit, 5, the minute unit.
	 */
	private String fommatTime(int time)
	{
		String hour = this.getString(R.string.time_hour);
		String minute = this.getString(R.string.time_min);
		return (time / 60) + hour + (time % 60) + minute;
	}
	
	private void loadActPage()
	{
		SportData data = (SportData) getIntent().getSerializableExtra("data");
		int steps = 0;
		// With no sport data the step count, distance and calories all show 0.
		if(data == null)
		{
			steps = 0;
			textView.setText(this.getString(R.string.share_text, 0,0));
		}
		else
		{
			steps = data.getTotalStep();
			textView.setText(this.getString(R.string.share_text, data.getDistance(),data.getCaloria()));
		}
		
		String dataStr = this.getString(R.string.share_data, steps);
		SpannableString snp = new SpannableString(dataStr);
		// The step count's text is searched in the line and enlarged to 40 dip; for 8000 steps the
		// span covers the four characters "8000".
		int start = dataStr.indexOf(steps+"");
		int end = dataStr.indexOf(steps+"") + (steps+"").length();
		snp.setSpan(new AbsoluteSizeSpan(40, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		dataView.setText(snp);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_back:
				this.finish();
				break;
			// The wechat button sends to a WeChat chat; the qq button also goes through WeChat, as
			// a timeline post.
			case R.id.wechat:
				share2WeChat(true);
				break;
			case R.id.qq:
				share2WeChat(false);
				break;
		}
	}
	
	/**
	 * 发送微信分享请求
	 */
	@SuppressWarnings("deprecation")
	private void share2WeChat(boolean isChat)
	{
		Bitmap bitmap = getBitmap();
		// The text object only supplies an empty description; the message's media is the
		// screenshot alone.
		WXTextObject textObject = new WXTextObject();
		textObject.text = "";
		WXMediaMessage msg = new WXMediaMessage();
		msg.description = textObject.text;
		msg.mediaObject = new WXImageObject(bitmap);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The send time in milliseconds serves as the request's transaction string.
		req.transaction = System.currentTimeMillis() + "";
		req.message = msg;
		if (isChat)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxapi.sendReq(req);
	}
	
	private Bitmap getBitmap()
	{
		// The whole decor view is drawn, but the bitmap is shorter by the wechat button's height,
		// so that much is cut from the bottom; RGB_565 keeps no alpha.
		View rootView = getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight() - this.findViewById(R.id.wechat).getHeight(), Config.RGB_565);
		Canvas c = new Canvas(b);
		rootView.draw(c);
		return b;
	}
	
	@Override
	public void onResp(BaseResp resp)
	{
		Log.v("Share", "回调onResp");
		// Any code other than OK, user cancel or auth denied falls back to the unknown message.
		int result = R.string.errcode_unknown;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onReq(BaseReq baseReq)
	{
		// Requests from WeChat are only logged.
		Log.v("Share", "回调onReq");
	}
}
