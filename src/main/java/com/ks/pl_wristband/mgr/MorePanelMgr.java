/*
 * Manages the slide-out "more" panel. It sends clicks on its entries to their activities and hides
 * the clock and phone-notice entries when the device feature bitmasks in SharedPreferences lack
 * the matching bits. It also toggles the stored phone-notice flag and shows bind, Bluetooth and
 * battery state. The host activity supplies the preferences and must forward onActivityResult so
 * the bind label refreshes. It also calls switchBluetoothIconStatus and updateBattery when device
 * state changes.
 */
package com.ks.pl_wristband.mgr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ks.pl_wristband.BleTestActivity;
import com.ks.pl_wristband.ChartActivity;
import com.ks.pl_wristband.ClockActivity;
import com.ks.pl_wristband.ClockListActivity;
import com.ks.pl_wristband.DestinationActivity;
import com.ks.pl_wristband.DeviceMgrActivity;
import com.ks.pl_wristband.R;
import com.ks.pl_wristband.SettingActivity;
import com.ks.pl_wristband.UserInfoActivity;
import com.ks.pl_wristband.common.Code;
import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.widget.BatteryView;
import com.ks.pl_wristband.widget.MoreView;

public class MorePanelMgr implements View.OnClickListener {

	private MoreView morePanel;
	private Activity context;
	private SharedPreferences spf;
	private TextView tv_wrist_info;
	private ImageButton ib_notice;
	private BatteryView batteryView;

	public MorePanelMgr(Activity activity, MoreView morePanel,
			SharedPreferences spf) {
		this.morePanel = morePanel;
		this.context = activity;
		this.spf = spf;
		initComponents();
	}

	private void initComponents() {
		morePanel.findViewById(R.id.panel_device_info).setOnClickListener(this);
		morePanel.findViewById(R.id.btn_chart).setOnClickListener(this);
		morePanel.findViewById(R.id.btn_setting).setOnClickListener(this);
		morePanel.findViewById(R.id.btn_user_info).setOnClickListener(this);
		morePanel.findViewById(R.id.btn_health_target).setOnClickListener(this);
		morePanel.findViewById(R.id.btn_device_clock).setOnClickListener(this);
		morePanel.findViewById(R.id.btn_ble_test).setOnClickListener(this);

		// Bits 0x04 and 0x08 of NOTIFY1 select the single clock or the clock list. With neither
		// bit set the entry is hidden; for example, a func of 0x04 gives 0x04 & 0x0C = 4, so the
		// entry stays visible.
		int func = spf.getInt("DEVICE_FUNCTION_NOTIFY1", Constant.DEVICE_FUNCTION_NOTIFY1_DEFAULT);
		if ((func & 0x0C) == 0) {
			morePanel.findViewById(R.id.btn_device_clock).setVisibility(View.GONE);
		}
		int func2 = spf.getInt("DEVICE_FUNCTION_NOTIFY2", Constant.DEVICE_FUNCTION_NOTIFY2_DEFAULT);
		// Bit 0x02 of NOTIFY2 gates phone notices, and both the label and the toggle are hidden
		// without it.
		if ((func2 & 0x02) == 0) {
			morePanel.findViewById(R.id.tv_phone_notice).setVisibility(View.GONE);
			morePanel.findViewById(R.id.btn_phone_notice).setVisibility(View.GONE);
		}
		
		tv_wrist_info = (TextView) morePanel.findViewById(R.id.tv_wrist_info);
		updateDeviceBtn();

		ib_notice = (ImageButton) morePanel.findViewById(R.id.btn_phone_notice);
		ib_notice.setOnClickListener(this);
		// Writes back the value it has just read, so an absent key ends up explicitly stored as
		// false.
		if (spf.getBoolean("DEVICE_PHONE_NOTICE", false)) {
			ib_notice.setImageResource(R.drawable.check_on);
			SharedPrefereceUtil
					.save(spf, "DEVICE_PHONE_NOTICE", true);
		} else {
			ib_notice.setImageResource(R.drawable.check_off);
			SharedPrefereceUtil.save(spf, "DEVICE_PHONE_NOTICE",
					false);
		}
		morePanel.findViewById(R.id.more_page_space).setOnClickListener(this);
		// The listener returns true and so consumes every touch, which is why it fires the click
		// itself on ACTION_UP; a release with a negative x is ignored.
		morePanel.findViewById(R.id.more_page_space).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP
								&& event.getX() >= 0)
							v.performClick();
						return true;
					}
				});

		batteryView = (BatteryView) morePanel.findViewById(R.id.iv_battery_icon);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.panel_device_info:
			context.startActivityForResult(new Intent(context,
					DeviceMgrActivity.class), Code.REQUEST_FOR_BIND_DEVICE);
			break;
		case R.id.btn_user_info:
			context.startActivity(new Intent(context, UserInfoActivity.class));
			break;
		case R.id.btn_health_target:
			context.startActivityForResult(new Intent(context,
					DestinationActivity.class), Code.REQUEST_FOR_CHANGE_TARGET);

			break;
		case R.id.btn_chart:
			context.startActivity(new Intent(context, ChartActivity.class));

			break;
		case R.id.btn_setting:
			context.startActivityForResult(
					new Intent(context, SettingActivity.class), Code.REQUEST_FOR_CHANGE_SETTING);
			break;
		case R.id.btn_device_clock:
			int func = spf.getInt("DEVICE_FUNCTION_NOTIFY1", Constant.DEVICE_FUNCTION_NOTIFY1_DEFAULT);
			// The list bit is checked first, so a func of 0x0C opens ClockListActivity rather than
			// ClockActivity.
			if ((func & 0x08) == 0x08) { // 闹钟列表
				context.startActivity(new Intent(context, ClockListActivity.class));
			} else if ((func & 0x04) == 0x04) { // 单闹钟
				context.startActivity(new Intent(context, ClockActivity.class));
			}
			break;
		case R.id.btn_phone_notice:
			switchNoticeStatus();
			break;
		case R.id.btn_ble_test:
			context.startActivity(new Intent(context, BleTestActivity.class));
			break;
		case R.id.more_page_space:
			// A tap on the empty area beside the panel closes it.
			morePanel.hide();
			break;
		}
	}
	
	private void updateDeviceBtn() {
		// A missing DEVICE_ADDRESS is treated as no bound wristband.
		String address = spf.getString("DEVICE_ADDRESS", null);
		if (address == null) {
			tv_wrist_info.setText(R.string.menu_wrist_band_unbind);
			morePanel.findViewById(R.id.tv_bind_notice).setVisibility(View.VISIBLE);
		} else {
			tv_wrist_info.setText(R.string.menu_wrist_band);
			morePanel.findViewById(R.id.tv_bind_notice).setVisibility(View.GONE);
		}
	}

	/**
	 * Flips the stored flag and the icon together, and commit writes the change synchronously.
	 */
	private void switchNoticeStatus() {
		SharedPreferences.Editor editor = spf.edit();
		if (spf.getBoolean("DEVICE_PHONE_NOTICE", false)) {
			ib_notice.setImageResource(R.drawable.check_off);
			editor.putBoolean("DEVICE_PHONE_NOTICE", false);
		} else {
			ib_notice.setImageResource(R.drawable.check_on);
			editor.putBoolean("DEVICE_PHONE_NOTICE", true);
		}
		editor.commit();
	}
	
	public void switchBluetoothIconStatus(boolean show) {
		if (show) {
			morePanel.findViewById(R.id.iv_bluetooth_icon).setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the panel layout does not
			// shift.
			morePanel.findViewById(R.id.iv_bluetooth_icon).setVisibility(View.INVISIBLE);
		}
	}
	
	public void updateBattery(boolean show, int percent) {
		// The percent is stored even while the view is hidden, so the value is current when it is
		// shown again.
		batteryView.setPercent(percent);
		if (show) {
			batteryView.setVisibility(View.VISIBLE);
		} else {
			batteryView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A bind or unbind result from any launched screen refreshes the bind label.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is examined; requestCode and data are unused, and any other result
		// leaves the label unchanged.
		switch (resultCode) {
		case Code.RESULT_DEVICE_MGR_BIND_SUC:
			updateDeviceBtn();
			break;
		case Code.RESULT_DEVICE_MGR_UNBIND_SUC:
			updateDeviceBtn();
			break;
		}
	}
}
