/*
 * Lets the user set a run target and a sleep target with two seek bars, each mirrored into a text
 * label. onPostCreate loads the saved targets from the "data" preferences and positions the bars,
 * and the bar listeners then keep the target fields in step with the bars. The fields are written
 * back on finish and on the back key. Every destroy raises a target-change flag and broadcasts a
 * set-target action.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.SharedPrefereceUtil;

public class DestinationActivity extends Activity implements View.OnClickListener{

	private TextView sleep_target,run_target;
	private SeekBar sleep_sk,run_sk;
	private int target_run;
	private int target_sleep;
	/**
	 * Sleep bar offset in minutes: progress 0 means 360 min, i.e. 6 h.
	 */
	private final int SLEEP_BASE = 6*60;
	private SharedPreferences spf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_target);
		spf = getSharedPreferences("data", MODE_PRIVATE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		run_target = (TextView) findViewById(R.id.target_run);
		
		sleep_target = (TextView) findViewById(R.id.target_sleep);
		
		run_sk = (SeekBar) findViewById(R.id.target_run_setter);
		run_sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress below 10 is pushed back to 10, which calls this listener again, so the
				// run target never goes below 1000; progress 85 gives 8500.
				if(progress<10){
					run_sk.setProgress(10);
				}else{
					target_run = progress*100;
					run_target.setText(String.valueOf(target_run));
				}
			}
		});
		
		sleep_sk = (SeekBar) findViewById(R.id.target_sleep_setter);
		sleep_sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 90 gives 450 min, shown as 7 hours and 30 minutes; a whole hour omits
				// the minute part.
				target_sleep = SLEEP_BASE+progress;
				int hour = target_sleep/60;
				int min = target_sleep%60;
				sleep_target.setText(hour+getString(R.string.target_hour)+(min==0?"":(min+getString(R.string.target_min))));
				
			}
		});
		
		findViewById(R.id.target_sleep_recommand).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The recommend buttons move a bar to half its max; the listener then updates the
				// target.
				sleep_sk.setProgress(sleep_sk.getMax()/2);
			}
		});
		
		findViewById(R.id.target_run_recommand).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				run_sk.setProgress(run_sk.getMax()/2);
			}
		});
	}
	
	

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Once a screen, so a lock or a cover keeps the bars where the user left them. The
		// defaults are 10000 steps and 480 min (8 h). The setProgress calls below fire the
		// listeners when the position changes, and those recompute the targets from the bars.
		target_run = spf.getInt("USER_RUN_TARGET", Constant.USER_DEFAULT_RUN_TARGET);
		target_sleep = spf.getInt("USER_SLEEP_TARGET", Constant.USER_DEFAULT_SLEEP_TARGET);
		run_target.setText(String.valueOf(target_run));
		int hour = target_sleep/60;
		int min = target_sleep%60;
		sleep_target.setText(hour+getString(R.string.target_hour)+(min==0?"":(min+getString(R.string.target_min))));
		// Integer division drops the remainder, so a saved run target of 8550 maps to position 85.
		// A sleep target under 360 gives a negative progress, which SeekBar clamps to 0.
		run_sk.setProgress(target_run/100);
		sleep_sk.setProgress(target_sleep-SLEEP_BASE);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Runs on every destroy, whether or not a target changed.
		SharedPrefereceUtil.save(spf, "FLAG_TARGET_CHANGE", true);
		Intent intent = new Intent("com.ks.wristband.ACTION_SET_TARGET");
		sendBroadcast(intent);
		super.onDestroy();
	}

	@Override
	public void finish() {
		SharedPrefereceUtil.save(spf, "USER_RUN_TARGET", target_run);
		SharedPrefereceUtil.save(spf, "USER_SLEEP_TARGET", target_sleep);
		
		super.finish();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves before the key is passed on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			SharedPrefereceUtil.save(spf, "USER_RUN_TARGET", target_run);
			SharedPrefereceUtil.save(spf, "USER_SLEEP_TARGET", target_sleep);
		}
		return super.onKeyDown(keyCode, event);
	}

}
