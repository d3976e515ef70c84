/*
 * Edits the wristband's activity reminder: an on/off switch, start and end times, an interval in
 * 15-minute steps and the repeat days. initData loads the values from the "data" preferences. The
 * picker callbacks and day buttons then change only the fields. saveDataAndNotifyBle alone writes
 * them back, sets a change flag and broadcasts ACTION_REMIND_ACT. The switch and the days share
 * one byte, cyc, whose bit 0 is the switch and bits 1 to 7 are Monday to Sunday.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.common.Tools;
import com.ks.pl_wristband.widget.SelectTimeView;
import com.ks.pl_wristband.widget.SelectTimeView3;

public class RemindActActivity extends Activity implements View.OnClickListener, SelectTimeView.OnTimeChangeListener,
        SelectTimeView3.OnIntervalChangeListener {

    private ToggleButton remind_switch;
    private Button btn_mon, btn_tue, btn_wed, btn_thu, btn_fri, btn_sat, btn_sun;

    /**
     * Bit i is the day index passed to updateRepeat; e.g. the switch on with Monday and Wednesday
     * gives 1 | 2 | 8 = 11, and Sunday uses bit 7, the byte's sign bit.
     */
    private byte cyc;//循环周期
    private TextView startTime, endTime, intervalView;
    private int start_h, start_min;
    private int end_h, end_min, interval;
    /**
     * Chooses whether onTimeChange writes the start or the end time; set by the panel that opened
     * the time picker.
     */
    private boolean isSelectStart;
    private SharedPreferences spf;
    private SelectTimeView timeView;
    private SelectTimeView3 intervalSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_remind_act);

        spf = getSharedPreferences("data", Activity.MODE_PRIVATE);
        initView();
        // initView must run first because initData writes into the views and calls setChecked,
        // which fires the listener attached in initView.
        initData();
    }

    private void initView() {
        remind_switch = (ToggleButton) findViewById(R.id.remind_switch);
        remind_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // bit 0 holds the on/off state of the reminder
                if (isChecked) {
                    cyc |= 1;// 0001
                } else {
                    cyc &= ~1;
                }

            }
        });
        timeView = (SelectTimeView) findViewById(R.id.view_select_time);
        timeView.setOnTimeChangeListener(this);

        findViewById(R.id.remind_act_start_panel).setOnClickListener(this);
        startTime = (TextView) findViewById(R.id.remind_act_start);

        findViewById(R.id.remind_act_end_panel).setOnClickListener(this);
        endTime = (TextView) findViewById(R.id.remind_act_end);

        findViewById(R.id.remind_act_interval_panel).setOnClickListener(this);
        intervalView = (TextView) findViewById(R.id.remind_act_interval);
        intervalSelect = (SelectTimeView3) findViewById(R.id.view_select_interval);
        intervalSelect.setOnIntervalChangeListener(this);

        btn_mon = (Button) findViewById(R.id.clock_repeat_mon);
        btn_tue = (Button) findViewById(R.id.clock_repeat_tue);
        btn_wed = (Button) findViewById(R.id.clock_repeat_wed);
        btn_thu = (Button) findViewById(R.id.clock_repeat_thu);
        btn_fri = (Button) findViewById(R.id.clock_repeat_fri);
        btn_sat = (Button) findViewById(R.id.clock_repeat_sat);
        btn_sun = (Button) findViewById(R.id.clock_repeat_sun);
        btn_mon.setOnClickListener(this);
        btn_tue.setOnClickListener(this);
        btn_wed.setOnClickListener(this);
        btn_thu.setOnClickListener(this);
        btn_fri.setOnClickListener(this);
        btn_sat.setOnClickListener(this);
        btn_sun.setOnClickListener(this);
    }

    private void initData() {
        start_h = spf.getInt("DEVICE_REMIND_ACT_START_HOUR", Constant.DEVICE_REMIND_ACT_START_HOUR_DEFAULT);
        start_min = spf.getInt("DEVICE_REMIND_ACT_START_MIN", Constant.DEVICE_REMIND_ACT_START_MIN_DEFAULT);
        startTime.setText(Tools.timeFormat(start_h, start_min));

        end_h = spf.getInt("DEVICE_REMIND_ACT_END_HOUR", Constant.DEVICE_REMIND_ACT_END_HOUR_DEFAULT);
        end_min = spf.getInt("DEVICE_REMIND_ACT_END_MIN", Constant.DEVICE_REMIND_ACT_END_MIN_DEFAULT);
        endTime.setText(Tools.timeFormat(end_h, end_min));

        interval = spf.getInt("DEVICE_REMIND_ACT_INTERVAL", Constant.DEVICE_REMIND_ACT_INTERVAL_DEFAULT);
        intervalView.setText(interval + getString(R.string.time_min));

        // The stored int is narrowed to a byte; only its low 8 bits carry the switch and day
        // flags.
        cyc = (byte) spf.getInt("DEVICE_REMIND_ACT_INTERVAL_CYC", Constant.DEVICE_REMIND_ACT_INTERVAL_CYC_DEFAULT);
        // setChecked fires the switch listener, which writes bit 0 with the value it already has,
        // so cyc stays unchanged.
        remind_switch.setChecked((cyc&1) == 1);
        updateRepeat(btn_mon, 1);
        updateRepeat(btn_tue, 2);
        updateRepeat(btn_wed, 3);
        updateRepeat(btn_thu, 4);
        updateRepeat(btn_fri, 5);
        updateRepeat(btn_sat, 6);
        updateRepeat(btn_sun, 7);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.clock_repeat_mon:
                switchRepeat(btn_mon, 1);
                break;
            case R.id.clock_repeat_tue:
                switchRepeat(btn_tue, 2);
                break;
            case R.id.clock_repeat_wed:
                switchRepeat(btn_wed, 3);
                break;
            case R.id.clock_repeat_thu:
                switchRepeat(btn_thu, 4);
                break;
            case R.id.clock_repeat_fri:
                switchRepeat(btn_fri, 5);
                break;
            case R.id.clock_repeat_sat:
                switchRepeat(btn_sat, 6);
                break;
            case R.id.clock_repeat_sun:
                switchRepeat(btn_sun, 7);
                break;
            case R.id.sure:
                saveDataAndNotifyBle();
                finish();
                break;
            case R.id.remind_act_start_panel:
                isSelectStart = true;
                intervalSelect.hide();
                timeView.setDefault(start_h, start_min);
                timeView.show();
                break;
            case R.id.remind_act_end_panel:
                isSelectStart = false;
                intervalSelect.hide();
                timeView.setDefault(end_h, end_min);
                timeView.show();

                break;
            case R.id.remind_act_interval_panel:
                timeView.hide();
                intervalSelect.show();
                // The interval picker counts 15-minute steps: 60 minutes opens at step 4, and a
                // value such as 50 is truncated to step 3.
                intervalSelect.setDefault(interval/15);

                break;
            default:
                break;
        }
    }

    /**
     * Edits live only in the fields until this runs, so leaving the screen any other way discards
     * them; FLAG_REMIND_ACT_CHANGE marks the settings as changed.
     */
    private void saveDataAndNotifyBle() {
        SharedPrefereceUtil.save(spf, "DEVICE_REMIND_ACT_START_HOUR", start_h);
        SharedPrefereceUtil.save(spf, "DEVICE_REMIND_ACT_START_MIN", start_min);
        SharedPrefereceUtil.save(spf, "DEVICE_REMIND_ACT_END_HOUR", end_h);
        SharedPrefereceUtil.save(spf, "DEVICE_REMIND_ACT_END_MIN", end_min);
        SharedPrefereceUtil.save(spf, "DEVICE_REMIND_ACT_INTERVAL", interval);
        SharedPrefereceUtil.save(spf, "DEVICE_REMIND_ACT_INTERVAL_CYC", cyc);
        SharedPrefereceUtil.save(spf, "FLAG_REMIND_ACT_CHANGE", true);
        sendBroadcast(new Intent("com.ks.wristband.ACTION_REMIND_ACT"));
    }

    /**
     * Shows day i as on when bit i of cyc is set; i runs from 1 for Monday to 7 for Sunday.
     */
    private void updateRepeat(View repeatBtn, int i) {
        if ((cyc & (1 << i)) == 0) {
            repeatBtn.setBackgroundResource(R.drawable.clock_repeat_off);
        } else {
            repeatBtn.setBackgroundResource(R.drawable.clock_repeat_on);
        }
    }

    /**
     * Toggles day i and keeps the switch in line with the days. Clearing the last day turns the
     * reminder off, and choosing a first day turns it on. E.g. cyc 0, tap Wednesday (3): cyc
     * becomes 8, then 9 with the switch on. Tapping Wednesday again gives cyc 1 with no days, so
     * cyc becomes 0 and the switch goes off.
     */
    private void switchRepeat(TextView repeatBtn, int i) {
        // 0xfe masks out bit 0; cyc is sign-extended to int first, but the mask keeps only bits 1
        // to 7.
        boolean isFirstOpen = (cyc & 0xfe) == 0;
        cyc ^= (1 << i);
        updateRepeat(repeatBtn, i);
        if ((cyc & 0xfe) == 0) {
            cyc = 0;
        }
        if (isFirstOpen && (cyc & 1) == 0) {
            cyc |= 1;
        }
        // setChecked fires the switch listener, which writes bit 0 again with the same value.
        remind_switch.setChecked((cyc & 1) == 1);
    }



    @Override
    public void onTimeChange(int hour, int min) {
        if (isSelectStart) {
            start_h = hour;
            start_min = min;
            startTime.setText(Tools.timeFormat(hour, min));
        } else {
            end_h = hour;
            end_min = min;
            endTime.setText(Tools.timeFormat(hour, min));
        }
    }


    @Override
    public void onIntervalChange(int intervalStep) {
    	// Converts picker steps back to minutes, e.g. step 4 becomes 60.
    	interval = intervalStep*15;
        intervalView.setText(interval + getString(R.string.time_min));
    }

}
