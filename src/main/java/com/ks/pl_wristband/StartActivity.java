/*
 * Splash screen: starts UARTService, applies a saved language choice, fades the splash view in
 * over two seconds, then opens HomeActivity and finishes itself. The language is applied before
 * setContentView so the chosen background and resources are in place when the view is shown.
 */
package com.ks.pl_wristband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import java.util.Locale;

@SuppressLint("InflateParams") 
public class StartActivity extends Activity
{
	private View view;
	private Animation myAnimation_Alpha;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startSevice();
		
		// Inflated by hand so its background can be changed before it is set as content.
		view = getLayoutInflater().inflate(R.layout.act_start, null);
		// Same "data" preferences file that UserInfoActivity writes.
		SharedPreferences spf = getSharedPreferences("data", MODE_PRIVATE);
		
		Configuration config = getResources().getConfiguration();
		String langue = spf.getString("USER_LANGUAGE", null);
		// A saved USER_LANGUAGE overrides the system locale for this app's resources.
		if (langue != null)
		{
			config.locale = new Locale(langue);
			getResources().updateConfiguration(config, null);
		}
		langue = config.locale.toString();
		// Any Chinese locale, for example zh_CN or zh_TW, is reduced to plain "zh"; English only
		// swaps the background; other locales keep the default.
		if (langue.contains("zh"))
		{
			config.locale = new Locale("zh");
			getResources().updateConfiguration(config, null);
		}
		else if (langue.contains("en"))
		{
			view.setBackgroundResource(R.drawable.start_bg_english);
		}
		
		setContentView(view);
		
		// Fades from 10% to full opacity.
		myAnimation_Alpha = new AlphaAnimation(0.1f, 1.0f);
		myAnimation_Alpha.setDuration(2000);//持续时间
		myAnimation_Alpha.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				Intent intent = new Intent(StartActivity.this, HomeActivity.class);
				StartActivity.this.startActivity(intent);
				// Finishing here keeps the splash out of the back stack.
				StartActivity.this.finish();
			}
		});
		view.startAnimation(myAnimation_Alpha);
	}

	private void startSevice() {
		// 启动UART Service
		final Intent serviceIntent = new Intent(getApplicationContext(), UARTService.class);
		// The service start is posted to the main thread's queue, so it runs after onCreate
		// returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				startService(serviceIntent);
			}
		});
	}
}
