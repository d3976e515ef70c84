/*
 * Edits one alarm clock passed in the starting intent under "clock". The smart toggle, the time
 * picker and seven weekday buttons are filled from it, and day taps flip bits in a working copy of
 * its cycle mask. Only the confirm handler writes the edited values back to the clock and stores
 * them through ClockDao. On success it returns the clock as the result, raises a change flag in
 * the "data" preferences and broadcasts the clock. A failed update keeps the screen open.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.db.ClockDao;
import com.ks.pl_wristband.vo.Clock;
import com.ks.pl_wristband.widget.SelectTimeView2;

public class ClockSetActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "ClockSetActivity";
	private Clock clock;
	private ToggleButton clock_smart_switch;
	private Button btn_mon,btn_tue,btn_wed,btn_thu,btn_fri,btn_sat,btn_sun;
	private SelectTimeView2 timeView;
	
	/**
	 * Working copy of the clock's cycle mask. Bits 1 to 7 stand for Monday to Sunday, as wired in
	 * initViewData, and bit 0 is set with the first chosen day and cleared with the last. It
	 * reaches the clock only on confirm.
	 */
	private byte cyc; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_clock2);
		Intent intent = getIntent();
		clock = (Clock) intent.getSerializableExtra("clock");
		// cyc must be loaded before initViewData, because updateRepeat reads it to colour the day
		// buttons; the "clock" extra must be present.
		cyc = clock.getCycle();
		initViewData();
	}
	
	/**
	 * 初始化各个控件
	 */
	private void initViewData(){
		clock_smart_switch = (ToggleButton) findViewById(R.id.clock_smart_switch);
		clock_smart_switch.setChecked(clock.isSmart());
		
		btn_mon = (Button) findViewById(R.id.clock_repeat_mon);
		btn_tue = (Button) findViewById(R.id.clock_repeat_tue);
		btn_wed = (Button) findViewById(R.id.clock_repeat_wed);
		btn_thu = (Button) findViewById(R.id.clock_repeat_thu);
		btn_fri = (Button) findViewById(R.id.clock_repeat_fri);
		btn_sat = (Button) findViewById(R.id.clock_repeat_sat);
		btn_sun = (Button) findViewById(R.id.clock_repeat_sun);
		
		updateRepeat(btn_mon,1);
		updateRepeat(btn_tue,2);
		updateRepeat(btn_wed,3);
		updateRepeat(btn_thu,4);
		updateRepeat(btn_fri,5);
		updateRepeat(btn_sat,6);
		updateRepeat(btn_sun,7);
		
		btn_mon.setOnClickListener(this);
		btn_tue.setOnClickListener(this);
		btn_wed.setOnClickListener(this);
		btn_thu.setOnClickListener(this);
		btn_fri.setOnClickListener(this);
		btn_sat.setOnClickListener(this);
		btn_sun.setOnClickListener(this);
		
		timeView = (SelectTimeView2) findViewById(R.id.view_select_time);
		Log.i(TAG, "time = "+clock.getTime());
		int[] time = clock.getHourAndMin();
		timeView.setDefault(time[0], time[1], clock.isAm());
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.clock_repeat_mon:
				switchRepeat(btn_mon,1);
				break;
			case R.id.clock_repeat_tue:
				switchRepeat(btn_tue,2);
				break;
			case R.id.clock_repeat_wed:
				switchRepeat(btn_wed,3);
				break;
			case R.id.clock_repeat_thu:
				switchRepeat(btn_thu,4);
				break;
			case R.id.clock_repeat_fri:
				switchRepeat(btn_fri,5);
				break;
			case R.id.clock_repeat_sat:
				switchRepeat(btn_sat,6);
				break;
			case R.id.clock_repeat_sun:
				switchRepeat(btn_sun,7);
				break;
				
			case R.id.sure:
				boolean success = saveDataAndNotifyBle();
				if(success){
					finish();
				}
				break;
	
			default:
				break;
		}
	}
	/**
	 * 更新重复周期选项控件的背景
	 * @param textView
	 * @param day
	 */
	private void updateRepeat(View textView,int day){
		// Tests bit day of the mask, e.g. cyc 0x05 shows Tuesday (bit 2) on and Monday (bit 1)
		// off.
		if((cyc&(1<<day))==0)
			textView.setBackgroundResource(R.drawable.clock_repeat_off);
		else
			textView.setBackgroundResource(R.drawable.clock_repeat_on);
	}
	/**
	 * 改变某个重复周期控件的开关状态
	 * @param textView
	 * @param day
	 */
	private void switchRepeat(TextView textView,int day){
		// Worked example: from 0, tapping Monday gives 0x02 and then bit 0 is added, giving 0x03;
		// tapping Monday again gives 0x01, which holds no day bit and so is reset to 0.
		boolean wasNoRepate = (cyc&0xfe)==0;
		cyc ^= (1<<day);
		updateRepeat(textView,day);
		if((cyc&0xfe)==0) 
			cyc=0;
		if(wasNoRepate){
			if((cyc&0x1)==0)
				cyc|=1;
		}
	}
	/**
	 * 保存数据并且发送广播,让它和蓝牙交互,成功则返回true,失败返回false
	 */
	private boolean saveDataAndNotifyBle(){
		// The clock is changed in memory before the update, so after a failed update it still
		// holds the edited values.
		clock.setSmart(clock_smart_switch.isChecked());
		clock.setTime(timeView.getTime());
		clock.setCycle(cyc);
		clock.setAm(timeView.isAm());
		if(!ClockDao.getInstance().update(clock)){
			Toast.makeText(this, R.string.clock_time_conflict, Toast.LENGTH_SHORT).show();
			return false;
		}else{
			setResult(1,new Intent().putExtra("clock", clock));
			SharedPreferences spf = getSharedPreferences("data", MODE_PRIVATE);
			SharedPrefereceUtil.save(spf, "FLAG_CLOCK_CHANGE", true);
			Intent i = new Intent("com.ks.wristband.ACTION_SET_CLOCK");
			i.putExtra("clock", clock);
			sendBroadcast(i);
			return true;
		}
	}
}
