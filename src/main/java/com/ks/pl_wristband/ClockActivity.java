/*
 * Edits a single alarm held in memory as a bitmask plus an hour and a minute, all loaded from the
 * "data" preferences at start. Taps on the switch and on the seven day buttons flip bits through
 * switchStatus and switchRepeat, which also keep the switch consistent with the chosen days; the
 * time picker feeds updateTime. Nothing is stored until save, which writes the three values,
 * raises a change flag and broadcasts the set-clock action. Leaving by back discards the edits.
 */
package com.ks.pl_wristband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.widget.SelectTimeView;

public class ClockActivity extends Activity implements View.OnClickListener {
    SharedPreferences spf;
    
	ImageButton btn_open;
	View btn_mon;
	View btn_tue;
	View btn_wed;
	View btn_thu;
	View btn_fri;
	View btn_sat;
	View btn_sun;

	SelectTimeView timeView;
	TextView clock_time;

	int clockData;
	int hour;
	int minute;

	/**
	 * Bit 0 holds on/off and bits 1 to 7 mark the repeat days Monday to Sunday, so 0b00000011 is
	 * an alarm that is on and repeats on Mondays.
	 */
	public static final int CLOCK_OPEN_STATUS = 0b00000001;// clockData
															// 对应编码
	public static final int CLOCK_REPEAT_MON = 0b00000010;
	public static final int CLOCK_REPEAT_TUE = 0b00000100;
	public static final int CLOCK_REPEAT_WED = 0b00001000;
	public static final int CLOCK_REPEAT_THU = 0b00010000;
	public static final int CLOCK_REPEAT_FRI = 0b00100000;
	public static final int CLOCK_REPEAT_SAT = 0b01000000;
	public static final int CLOCK_REPEAT_SUN = 0b10000000;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_clock);
		spf = getSharedPreferences("data", MODE_PRIVATE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_time).setOnClickListener(this);
		findViewById(R.id.clock_save).setOnClickListener(this);

		timeView = (SelectTimeView) findViewById(R.id.view_select_time);
		// The picker's callback and the loaded values both go through updateTime, so hour and
		// minute always hold the last time shown.
		timeView.setOnTimeChangeListener(new SelectTimeView.OnTimeChangeListener() {

			@Override
			public void onTimeChange(int hour, int min) {
				updateTime(hour, min);
			}
		});

		hour = spf.getInt("DEVICE_CLOCK_HOUR", Constant.DEVICE_CLOCK_DEFAULT_HOUR);
		minute = spf.getInt("DEVICE_CLOCK_MINUTE", Constant.DEVICE_CLOCK_DEFAULT_MINUTE);

		// clock_time must be found before updateTime below writes to it.
		clock_time = (TextView) findViewById(R.id.clock_time);
		timeView.setDefault(hour, minute);
		updateTime(hour, minute);

		btn_open = (ImageButton) findViewById(R.id.clock_switcher);
		btn_mon = findViewById(R.id.clock_repeat_mon);
		btn_tue = findViewById(R.id.clock_repeat_tue);
		btn_wed = findViewById(R.id.clock_repeat_wed);
		btn_thu = findViewById(R.id.clock_repeat_thu);
		btn_fri = findViewById(R.id.clock_repeat_fri);
		btn_sat = findViewById(R.id.clock_repeat_sat);
		btn_sun = findViewById(R.id.clock_repeat_sun);

		btn_open.setOnClickListener(this);
		btn_mon.setOnClickListener(this);
		btn_tue.setOnClickListener(this);
		btn_wed.setOnClickListener(this);
		btn_thu.setOnClickListener(this);
		btn_fri.setOnClickListener(this);
		btn_sat.setOnClickListener(this);
		btn_sun.setOnClickListener(this);

		clockData = spf.getInt("DEVICE_CLOCK_DATA", 0);
		// btn_open and the day views are looked up above first because updateStatus and
		// updateRepeat draw on them.
		updateStatus();
		updateRepeat(btn_mon, CLOCK_REPEAT_MON);
		updateRepeat(btn_tue, CLOCK_REPEAT_TUE);
		updateRepeat(btn_wed, CLOCK_REPEAT_WED);
		updateRepeat(btn_thu, CLOCK_REPEAT_THU);
		updateRepeat(btn_fri, CLOCK_REPEAT_FRI);
		updateRepeat(btn_sat, CLOCK_REPEAT_SAT);
		updateRepeat(btn_sun, CLOCK_REPEAT_SUN);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.clock_switcher:
			switchStatus();
			break;
		case R.id.btn_time:
			timeView.show();
			break;
		case R.id.clock_repeat_mon:
			switchRepeat(btn_mon, CLOCK_REPEAT_MON);
			break;
		case R.id.clock_repeat_tue:
			switchRepeat(btn_tue, CLOCK_REPEAT_TUE);
			break;
		case R.id.clock_repeat_wed:
			switchRepeat(btn_wed, CLOCK_REPEAT_WED);
			break;
		case R.id.clock_repeat_thu:
			switchRepeat(btn_thu, CLOCK_REPEAT_THU);
			break;
		case R.id.clock_repeat_fri:
			switchRepeat(btn_fri, CLOCK_REPEAT_FRI);
			break;
		case R.id.clock_repeat_sat:
			switchRepeat(btn_sat, CLOCK_REPEAT_SAT);
			break;
		case R.id.clock_repeat_sun:
			switchRepeat(btn_sun, CLOCK_REPEAT_SUN);
			break;
		case R.id.clock_save:
			// The values are persisted only here. FLAG_CLOCK_CHANGE is set and the broadcast sent
			// after the values are written.
			SharedPrefereceUtil.save(spf, "DEVICE_CLOCK_DATA", clockData);
			SharedPrefereceUtil.save(spf, "DEVICE_CLOCK_HOUR", hour);
			SharedPrefereceUtil.save(spf, "DEVICE_CLOCK_MINUTE", minute);
			Toast.makeText(ClockActivity.this, R.string.clock_save_success,
					Toast.LENGTH_SHORT).show();
			SharedPrefereceUtil.save(spf, "FLAG_CLOCK_CHANGE", true);
			sendBroadcast(new Intent("com.ks.wristband.ACTION_SET_CLOCK"));
			break;
		}

	}

	private void updateTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		// Both parts are zero-padded to two digits, so 7 and 5 show as 07:05.
		clock_time.setText(String.format("%02d", hour) + ":"
				+ String.format("%02d", minute));
	}

	private void updateStatus() {
		if ((clockData & CLOCK_OPEN_STATUS) == 0) {
			btn_open.setImageResource(R.drawable.check_off);
		} else {
			btn_open.setImageResource(R.drawable.check_on);
		}
	}

	private void updateRepeat(View repeatBtn, int status) {
		if ((clockData & status) == 0) {
			repeatBtn.setBackgroundResource(R.drawable.clock_repeat_off);
		} else {
			repeatBtn.setBackgroundResource(R.drawable.clock_repeat_on);
		}
	}

	/**
	 * Turning the alarm off always succeeds and keeps the day bits, so turning it on again
	 * restores the same days.
	 */
	private void switchStatus() {
		if ((clockData & CLOCK_OPEN_STATUS) == 0) {
			// the alarm can only be switched on when some repeat day is set
			if ((clockData & ~CLOCK_OPEN_STATUS) == 0)
				return;
			btn_open.setImageResource(R.drawable.check_on);
			clockData |= CLOCK_OPEN_STATUS;
		} else {
			btn_open.setImageResource(R.drawable.check_off);
			clockData &= ~CLOCK_OPEN_STATUS;
		}
	}

	private void switchRepeat(View repeatBtn, int status) {
		// Records whether no day was set before this tap, which decides below whether to switch
		// the alarm on automatically.
		boolean firstTime = (clockData & ~CLOCK_OPEN_STATUS) == 0;
		if ((clockData & status) == 0) {
			repeatBtn.setBackgroundResource(R.drawable.clock_repeat_on);
			clockData |= status;
		} else {
			repeatBtn.setBackgroundResource(R.drawable.clock_repeat_off);
			clockData &= ~status;
		}
		// Clearing the last day also clears the on bit, keeping the rule that an alarm with no
		// days is off.
		if ((clockData & ~CLOCK_OPEN_STATUS) == 0) {
			clockData = 0;
			updateStatus();
		}

		// Example: from 0, tapping Monday sets 0b10, then this adds the on bit to give 0b11.
		// Tapping Monday again leaves 0b01, which the check above resets to 0.
		if (firstTime && (clockData & CLOCK_OPEN_STATUS) == 0) {
			clockData |= CLOCK_OPEN_STATUS;
			updateStatus();
		}
	}
	
	
}
