/*
 * Settings screen that reads and writes the shared "data" preferences and reaches the wristband
 * side only through broadcast intents. Clicks toggle stored values, set FLAG_* change markers and
 * send actions such as hand sync, device reset and lost reminder. Device progress comes back
 * through mReceiver, which drives the progress bar and loading dialog only while isSyncing is
 * true. On create, a background thread asks a server for the newest firmware version; if it is
 * newer than the stored one, the update panel opens OtaActivity with the download URL. Choosing a
 * different language rewrites the configuration and restarts HomeActivity.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ks.pl_wristband.common.Code;
import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.common.NetUtil;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.common.StringUtil;
import com.ks.pl_wristband.common.Tools;
import com.ks.pl_wristband.dialog.LoadingDialog;
import com.ks.pl_wristband.widget.SelectLangView;
import com.ks.pl_wristband.widget.SelectLengthUnitView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SettingActivity";

	private SharedPreferences spf;
	private SelectLengthUnitView unitView;
	private SelectLangView langView;
	private ImageButton ib_sync_back;
	/**
	 * Created on the UI thread, so runnables posted from the version-check thread or with a delay
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Locale locale;
	private ProgressBar progressBar;
	private LoadingDialog loadingDialog;
	private TextView setting_unit, setting_language;
	/**
	 * Set true when a hand sync or reset is sent from here; it is cleared when progress reaches
	 * 100, in sleep mode, or when the reboot timeout fires.
	 */
	private boolean isSyncing;

	private TextView setting_device_version;
	/**
	 * Stays true until getLastVersion finds a newer firmware; while true, clicks on the update
	 * panel do nothing.
	 */
	private boolean isLatestVersion = true;
	private ImageButton remind_lost;
	private int latestVersion;
	private String downloadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
		spf = getSharedPreferences("data", MODE_PRIVATE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.setting_unit_panel).setOnClickListener(this);
		findViewById(R.id.setting_language_panel).setOnClickListener(this);
		findViewById(R.id.setting_about_us_panel).setOnClickListener(this);
		findViewById(R.id.setting_device_update_panel).setOnClickListener(this);
		findViewById(R.id.setting_sync_now).setOnClickListener(this);
		findViewById(R.id.setting_device_info).setOnClickListener(this);
		// Each bit of the stored function value enables one reminder row: 0x02 shows the activity
		// reminder and 0x01 the lost reminder panel, so a value of 3 shows both.
		int func = spf.getInt("DEVICE_FUNCTION_NOTIFY1", Constant.DEVICE_FUNCTION_NOTIFY1_DEFAULT);
		if ((func & 0x02) == 0x02) {
			findViewById(R.id.setting_remind_act).setVisibility(View.VISIBLE);
			findViewById(R.id.setting_remind_act).setOnClickListener(this);
		}
		if ((func & 0x01) == 0x01) {
			findViewById(R.id.setting_remind_lost_panel).setVisibility(View.VISIBLE);
			initLostView();
		}
		setting_device_version = (TextView) findViewById(R.id.setting_device_version);
		initLanguageView();
		initLengthUnitView();
		initSyncView();
		initLostView();
		initBroadcastReceiver();
		loadingDialog = new LoadingDialog(this);
		// The version request runs on its own thread so the network call does not block the UI
		// thread; it is skipped without a connection.
		if (Tools.isNetworkConnected(this)) {
			new Thread() {
				@Override
				public void run() {
					getLastVersion();
				};
			}.start();
		}
		findViewById(R.id.setting_reboot_panel).setOnClickListener(this);
	}

	private void initLengthUnitView() {
		Env.LengthUnit lengthUnit = Env.LengthUnit.valueOfCode(spf.getString("USER_LENGTH_UNIT",
				Env.LengthUnit.METRIC.toCode()));
		unitView = (SelectLengthUnitView) findViewById(R.id.setting_unit_view);
		unitView.setDefault(lengthUnit);
		unitView.setOnLengthUnitChangeListener(new SelectLengthUnitView.OnLengthUnitChangeListener() {

			@Override
			public void onLengthUnitChange(Env.LengthUnit lengthUnit) {
				// Marks user info as changed and broadcasts the set-user-info action, then stores
				// the new unit code and updates the label.
				spf.edit().putBoolean("FLAG_USERINFO_CHANGE", true).commit();
				sendBroadcast(new Intent("com.ks.wristband.ACTION_SET_USER_INFO"));
				SharedPrefereceUtil.save(spf, "USER_LENGTH_UNIT", lengthUnit.toCode());
				setting_unit.setText(lengthUnit.getResId());
			}
		});
		setting_unit = (TextView) findViewById(R.id.setting_unit);
		setting_unit.setText(lengthUnit.getResId());
	}

	private void initLanguageView() {
		String language = spf.getString("USER_LANGUAGE", getResources().getConfiguration().locale.toString());
		// Any stored or system locale string containing "zh", for example "zh_TW", maps to
		// Locale.CHINA; everything else maps to English.
		if (language.contains("zh")) {
			locale = Locale.CHINA;
		} else {
			locale = Locale.ENGLISH;
		}
		langView = (SelectLangView) findViewById(R.id.setting_lang_view);
		langView.setDefault(locale);
		langView.setOnLangChangeListener(new SelectLangView.OnLangChangeListener() {

			@Override
			public void onLangChange(Locale locale) {
				updateLang(locale);
			}
		});
		setting_language = (TextView) findViewById(R.id.setting_language);
		// Passes the same object just stored in the field, so the identity check in updateLang
		// fails and only the label is set, with no restart.
		updateLang(locale);
	}

	private void initLostView() {
		remind_lost = (ImageButton) findViewById(R.id.setting_remind_lost);
		remind_lost.setOnClickListener(this);
		if (spf.getBoolean("DEVICE_REMIND_LOST", false)) {
			remind_lost.setImageResource(R.drawable.check_on);
		} else {
			remind_lost.setImageResource(R.drawable.check_off);
		}
	}

	private void initSyncView() {
		ib_sync_back = (ImageButton) findViewById(R.id.setting_sync_back);
		ib_sync_back.setOnClickListener(this);
		if (spf.getBoolean("DEVICE_SYNC_BACK", false)) {
			ib_sync_back.setImageResource(R.drawable.check_on);
		} else {
			ib_sync_back.setImageResource(R.drawable.check_off);
		}
		progressBar = (ProgressBar) findViewById(R.id.setting_sync_progress);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The dialog text is refreshed only if it is already open, and the bar only moves
			// forward, so a stale lower progress is ignored.
			if ("com.ks.wristband.ACTION_SYNCING".equals(action)) {
				if (null != loadingDialog && loadingDialog.isShowing()) {
					loadingDialog.show(getString(R.string.setting_syncing));
				}
				Toast.makeText(SettingActivity.this, R.string.setting_syncing, Toast.LENGTH_SHORT).show();
				int progress = intent.getIntExtra("progress", 0);
				if (progress > progressBar.getProgress()) {
					progressBar.setProgress(progress);
				}
			} else if ("com.ks.wristband.ACTION_PROGRESS_CHANGE".equals(action)) {
				int progress = intent.getIntExtra("progress", 0);
				// Progress is applied only to a sync started from this screen, and values below
				// the current one are dropped. Reaching 100 ends the sync: it closes the dialog,
				// removes the pending reboot timeout and resets the bar to 0.
				if (isSyncing) {
					if (progress < progressBar.getProgress()) {
						return;
					}
					progressBar.setProgress(progress);
					if (progress == 100) {
						Log.e("sss", "同步结束");
						if (null != loadingDialog) {
							loadingDialog.cancel();
							handler.removeCallbacks(reboot);
						}
						isSyncing = false;
						Toast.makeText(SettingActivity.this, R.string.setting_sync_finish, Toast.LENGTH_SHORT).show();
						progressBar.setProgress(0);
					}
				}
			} else if ("com.ks.wristband.ACTION_SLEEP_MODE".equals(action)) {
				// Sleep mode aborts a running sync and resets the bar without closing the loading
				// dialog.
				if (isSyncing) {
					Toast.makeText(SettingActivity.this, R.string.setting_sleep_mode, Toast.LENGTH_SHORT).show();
					isSyncing = false;
					progressBar.setProgress(0);
				}
			}
		}
	};

	private void initBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ks.wristband.ACTION_SYNCING");
		filter.addAction("com.ks.wristband.ACTION_PROGRESS_CHANGE");
		filter.addAction("com.ks.wristband.ACTION_SLEEP_MODE");
		Tools.registerReceiver(this, mReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Needs a bound and connected device. Every change flag is set before the reset broadcast,
		// the dialog is shown, and reboot is posted as a 30-second timeout that is removed if
		// progress reaches 100 first.
		case R.id.setting_reboot_panel:
			if (!checkStatus())
				return;
			SharedPrefereceUtil.save(spf, "FLAG_TIME_CHANGE", true);
			SharedPrefereceUtil.save(spf, "FLAG_USERINFO_CHANGE", true);
			SharedPrefereceUtil.save(spf, "FLAG_TARGET_CHANGE", true);
			SharedPrefereceUtil.save(spf, "FLAG_CLOCK_CHANGE", true);
			SharedPrefereceUtil.save(spf, "FLAG_FIRWARM_CHANGE", true);
			SharedPrefereceUtil.save(spf, "FLAG_REMIND_LOST", true);
			SharedPrefereceUtil.save(spf, "FLAG_REMIND_ACT_CHANGE", true);
			loadingDialog.show(getString(R.string.setting_reboot));
			sendBroadcast(new Intent("com.ks.wristband.ACTION_RESET_DEVICE"));
			handler.postDelayed(reboot, 30000);
			isSyncing = true;
			break;
		case R.id.setting_unit_panel:
			// Only one chooser is shown at a time: if the other one is open, it is hidden and this
			// one is shown 400 ms later.
			if (langView.isShowing()) {
				langView.hide();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						unitView.show();
					}
				}, 400);
			} else {
				unitView.show();
			}
			break;
		case R.id.setting_language_panel:
			if (unitView.isShowing()) {
				unitView.hide();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						langView.show();
					}
				}, 400);
			} else {
				langView.show();
			}
			break;
		case R.id.setting_device_update_panel:
			// Ignored unless getLastVersion has found a newer firmware and stored its URL and
			// version.
			if (isLatestVersion)
				break;
			Intent intent = new Intent(SettingActivity.this, OtaActivity.class);
			intent.putExtra("downloadUrl", downloadUrl);
			intent.putExtra("latestVersion", latestVersion);
			startActivityForResult(intent, Code.REQUEST_FOR_UPGRADE);
			break;
		// Flips the stored lost-reminder value and its icon, then sets FLAG_REMIND_LOST and
		// broadcasts so the device side picks up the change.
		case R.id.setting_remind_lost:
			if (spf.getBoolean("DEVICE_REMIND_LOST", false)) {
				SharedPrefereceUtil.save(spf, "DEVICE_REMIND_LOST", false);
				remind_lost.setImageResource(R.drawable.check_off);
			} else {
				SharedPrefereceUtil.save(spf, "DEVICE_REMIND_LOST", true);
				remind_lost.setImageResource(R.drawable.check_on);
			}
			SharedPrefereceUtil.save(spf, "FLAG_REMIND_LOST", true);
			sendBroadcast(new Intent("com.ks.wristband.ACTION_REMIND_LOST"));
			break;
		case R.id.setting_remind_act:
			// The change flag is set before the screen opens, whether or not anything is edited
			// there.
			SharedPrefereceUtil.save(spf, "FLAG_REMIND_ACT_CHANGE", true);
			startActivity(new Intent(SettingActivity.this, RemindActActivity.class));
			break;
		case R.id.setting_device_info:
			startActivity(new Intent(SettingActivity.this, DeviceInfoActivity.class));
			break;
		case R.id.setting_about_us_panel:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		// Only the stored value and the icon change here; no broadcast is sent.
		case R.id.setting_sync_back:
			if (spf.getBoolean("DEVICE_SYNC_BACK", false)) {
				SharedPrefereceUtil.save(spf, "DEVICE_SYNC_BACK", false);
				ib_sync_back.setImageResource(R.drawable.check_off);
			} else {
				SharedPrefereceUtil.save(spf, "DEVICE_SYNC_BACK", true);
				ib_sync_back.setImageResource(R.drawable.check_on);
			}
			break;
		case R.id.setting_sync_now:
			if (!checkStatus())
				break;
			isSyncing = true;
			Log.v(TAG, "home_refresh");
			sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
			break;
		}
	}

	/**
	 * Checks, in this order, that a device address is stored and that UARTService reports a
	 * connected state, and shows a toast for the first check that fails.
	 */
	private boolean checkStatus() {
		if (spf.getString("DEVICE_ADDRESS", null) == null) {
			Toast.makeText(this, R.string.setting_not_bind, Toast.LENGTH_SHORT).show();
			return false;
		} else if (UARTService.mConnectionState != UARTService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.setting_not_connect, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Kept apart from mHandler and used only for the reboot timeout, so removeCallbacks(reboot)
	 * affects nothing else.
	 */
	private Handler handler = new Handler();
	private Runnable reboot = new Runnable() {
		@Override
		public void run() {
			// On timeout, the dialog is closed and syncing ends, even if progress never reached
			// 100.
			if (loadingDialog != null) {
				Log.e("sss", "重启时间到");
				isSyncing = false;
				loadingDialog.cancel();
			}
		}
	};

	/**
	 * The label is always updated. The != test compares object identity, so only a locale object
	 * different from the field triggers the restart path: finish Home, save USER_LANGUAGE, apply
	 * the configuration, start HomeActivity and finish this screen.
	 */
	private void updateLang(Locale locale) {
		if (locale.toString().contains("zh")) {
			setting_language.setText(R.string.setting_language_chinese);
		} else {
			setting_language.setText(R.string.setting_language_english);
		}
		if (this.locale != locale) {
			sendBroadcast(new Intent("com.ks.wristband.home.ACTION_HOME_FINISH"));
			SharedPrefereceUtil.save(spf, "USER_LANGUAGE", locale.toString());
			Configuration conf = getResources().getConfiguration();
			conf.locale = locale;
			getResources().updateConfiguration(conf, null);
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		}
	}

	/**
	 * get the last version of device 
	 */
	private void getLastVersion() {
		// -1 means no device id is stored, so no request is made.
		int deviceId = spf.getInt("DEVICE_ID", -1);
		Log.i(TAG, "DEVICE_ID = " + deviceId);
		if (deviceId == -1)
			return;
		String url = "https://www.wristband-vendor.example/api/firmwares/version?device_id=" + deviceId;
		String result = NetUtil.doGet(url);
		if (!StringUtil.isEmpty(result)) {
			try {
				JSONObject jsObj = new JSONObject(result);
				// The response is expected to carry success == 1 and a data object with version
				// and url. For example, server version 5 against a stored DEVICE_VERSION of 3 (1
				// if unset) marks an update as available.
				if (jsObj.getInt("success") == 1) {
					int version = jsObj.getJSONObject("data").getInt("version");
					int curVersion = spf.getInt("DEVICE_VERSION", 1);
					if (version > curVersion) {
						downloadUrl = jsObj.getJSONObject("data").getString("url");
						latestVersion = jsObj.getJSONObject("data").getInt("version");
						isLatestVersion = false;
						// The field writes above happen on the worker thread; only the view
						// changes are posted to the UI thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								setting_device_version.setText(R.string.setting_device_not_latest);
								setting_device_version.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.setting_right, 0);
							}
						});
					}
				}
			} catch (JSONException e) {
				// A malformed response is only logged, so isLatestVersion stays true and the panel
				// stays inactive.
				Log.e(TAG, "parse json error, result is " + result);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending timeout before the activity goes away, so reboot cannot run against
		// a destroyed screen.
		handler.removeCallbacks(reboot);
		loadingDialog.cancel();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
