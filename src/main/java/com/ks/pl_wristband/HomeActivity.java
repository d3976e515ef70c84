/*
 * Runs the wristband app's home screen. It switches the middle panel between a run view and a
 * sleep view, and each view has its own manager that shares the "data" preferences. It shows the
 * Bluetooth link state it learns from broadcasts. This activity sends sync, scan and function-read
 * broadcasts, and it listens for connection, scan, progress and battery broadcasts to update the
 * refresh button, the sync-date label and the more panel. Background threads ask a server for
 * newer app and firmware versions and pass the results to the UI thread through mHandler. Phone
 * call states are also turned into broadcasts when phone notice is enabled.
 */
package com.ks.pl_wristband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ks.pl_wristband.common.BLEUtil;
import com.ks.pl_wristband.common.Code;
import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.NetUtil;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.common.StringUtil;
import com.ks.pl_wristband.common.Tools;
import com.ks.pl_wristband.dialog.AlertDialog;
import com.ks.pl_wristband.dialog.LoadingDialog;
import com.ks.pl_wristband.mgr.MorePanelMgr;
import com.ks.pl_wristband.mgr.RunViewMgr;
import com.ks.pl_wristband.mgr.SleepViewMgr;
import com.ks.pl_wristband.widget.MoreView;
import com.ks.pl_wristband.widget.RefreshView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "HomeActivity";

	private MoreView panel_more;
	/**
	 * Last day the run and sleep managers were moved forward to. updateData steps it forward one
	 * day at a time until it reaches today, so it only ever moves forward.
	 */
	private Calendar calendar = Calendar.getInstance();

	private ViewGroup middle_panel; // 中间panel
	private View view_run_data; // 跑步视图
	private View view_sleep_data; // 睡眠视图
	private RefreshView btn_refresh; // 同步数据按钮
	private TextView home_date;
	private TextView home_sync_date;

	protected MorePanelMgr morePanelMgr;
	protected RunViewMgr runViewMgr;
	protected SleepViewMgr sleepViewMgr;

	/**
	 * True between onStart and onStop. It gates the new-version dialog and the automatic sync
	 * after services are discovered, so neither fires while the screen is not started, unless the
	 * firmware-change flag is set.
	 */
	private boolean isRunning = true;
	/**
	 * Set in onStop from isAppOnForeground(). onResume reloads data only when it is false, so the
	 * first resume always reloads because the field starts false.
	 */
	private boolean isAppOnForeground = false;
	/**
	 * Becomes true only when the user accepts the firmware update dialog. After that, a finished
	 * sync no longer starts a firmware version query.
	 */
	private boolean hasCheckDeviceVersion = false; //标记是否已经版本更新了
	/**
	 * The first call-state callback only sets this flag and sends nothing, so only later state
	 * changes reach the band.
	 */
	private boolean hasFirstStartPhone = false;

	private AlertDialog dialog;
	private LoadingDialog loadingDialog;

	/**
	 * Message codes handled by mHandler on the UI thread.
	 */
	protected final int ACTION_STOP_PROCESS = 1; // 隐藏进度条
	protected final int ACTION_FIND_NEW_VERSION = 2; // 发现新版软件
	protected final int ACTION_ASK_OPEN_BLUETOOTH = 3; // 询问打开蓝牙

	private SharedPreferences spf;

	/**
	 * Day-only format. Its strings are zero-padded with the most significant field first, so
	 * comparing them as text orders days correctly across month and year ends.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long timeMarker;
	private PhoneStateListener phoneListener; // 电话状态监听, released in onDestroy

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_home);

		// The three managers get this same preferences object, so keys such as DEVICE_ADDRESS,
		// DEVICE_SYNC_DATE and DEVICE_SYNC_BACK are read from one shared store.
		spf = getSharedPreferences("data",
				MODE_PRIVATE);
		// Must run before the managers are built, because they take panel_more and the inflated
		// views that initComponents assigns. In the other order they would receive null.
		initComponents();

		// 更多面板
		morePanelMgr = new MorePanelMgr(this, panel_more, spf);
		runViewMgr = new RunViewMgr(this, view_run_data, spf);
		sleepViewMgr = new SleepViewMgr(this, view_sleep_data, spf);

		//获取app的最新版本
		if (Tools.isNetworkConnected(this)) {
			// The version query blocks on the network, so it runs off the UI thread.
			// getLatestVersion posts any result back through mHandler.
			new Thread() {
				@Override
				public void run() {
					getLatestVersion();
				}
			}.start();
		}

		initBroadcastReceiver();

		//延时通知是否开启蓝牙
		mHandler.sendEmptyMessageDelayed(ACTION_ASK_OPEN_BLUETOOTH, 200);
		//监听电话的状态
		TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing sends the set-notice broadcast, while idle and off-hook both send the
		// clear-notice broadcast. Nothing is sent while DEVICE_PHONE_NOTICE is false.
		tpm.listen(phoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				Log.i(TAG,"TelephonyManager   state = "+state +" ---incomingNumber"+incomingNumber);
				// The first callback is treated as the starting state and skipped.
				if(!hasFirstStartPhone){
					hasFirstStartPhone = true;
				} else {
					//设备电话提醒已经开启了,则进行不同状态的广播发送
					if(spf.getBoolean("DEVICE_PHONE_NOTICE", false)){
						switch (state) {
							case TelephonyManager.CALL_STATE_IDLE: // 电话闲置 待机,挂机
								sendBroadcast(new Intent("com.ks.wristband.ACTION_CLEAR_PHONE_NOTICE"));
								break;
							case TelephonyManager.CALL_STATE_RINGING: // 电话来电 响铃,来电
								sendBroadcast(new Intent("com.ks.wristband.ACTION_SET_PHONE_NOTICE"));
								break;
							case TelephonyManager.CALL_STATE_OFFHOOK: // 电话活动 接电话,接听
								sendBroadcast(new Intent("com.ks.wristband.ACTION_CLEAR_PHONE_NOTICE"));
								break;
						}
					}
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}


	/**
	 * Every action added here is handled by a branch of MyBroadcastReceiver.onReceive. The
	 * matching unregister happens in onDestroy.
	 */
	private void initBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ks.wristband.home.ACTION_HOME_FINISH");
		filter.addAction("com.ks.wristband.ACTION_START_CONN");
		filter.addAction("com.ks.wristband.ACTION_CONNECTION_SUCCESS");
		filter.addAction("com.ks.wristband.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.ks.wristband.ACTION_LOST_CONNECTION");
		filter.addAction("com.ks.wristband.ACTION_RECEIVE_DEVICE_INFO");
		filter.addAction("com.ks.wristband.ACTION_SYNCING");
		filter.addAction("com.ks.wristband.ACTION_PROGRESS_CHANGE");
		filter.addAction("com.ks.wristband.ACTION_SCAN_START");
		filter.addAction("com.ks.wristband.ACTION_SCAN_STOP");
		filter.addAction("com.ks.wristband.ACTION_SCAN_SUCCESS_DEVICE");
		filter.addAction("com.ks.wristband.ACTION_OTA_RESCUSE"); // 设置需要恢复
		filter.addAction("com.ks.wristband.ACTION_GET_FUNCTION_SUC"); // 读功能成功
		Tools.registerReceiver(this, mReceiver, filter);
	}

	@SuppressLint("InflateParams")
	private void initComponents() {
		findViewById(R.id.btn_more).setOnClickListener(this); // 更多面板
		findViewById(R.id.btn_run_data).setOnClickListener(this); // 跑步数据
		findViewById(R.id.btn_sleep_data).setOnClickListener(this); // 睡眠数据
		findViewById(R.id.btn_link_status).setOnClickListener(this);
		btn_refresh = (RefreshView) findViewById(R.id.home_refresh);
		btn_refresh.setOnClickListener(this);
		home_date = (TextView) findViewById(R.id.home_date);
		home_date.setText(getString(R.string.run_title_today));
		home_sync_date = (TextView) findViewById(R.id.home_sync_date);
		panel_more = (MoreView) findViewById(R.id.panel_more);

		// 中间view
		LayoutInflater inflater = LayoutInflater.from(this);
		// The views are inflated without a parent so they can be detached and re-added to
		// middle_panel as the tabs switch. The run view is shown first.
		view_run_data = inflater.inflate(R.layout.view_run_data, null);
		view_sleep_data = inflater.inflate(R.layout.view_sleep_data, null);
		middle_panel = (ViewGroup) findViewById(R.id.home_middle_panel);
		middle_panel.addView(view_run_data);

		// 初始化进度对话框
		loadingDialog = new LoadingDialog(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Log.i(TAG,"----UARTService.mConnectionState = "+UARTService.mConnectionState+"-----------UARTService.STATE_CONNECTED = 2");
		// The labels and both managers are refreshed first, whether or not a band is connected.
		showSyncDate();
		updateData();


			// The sync requests below are sent only when the static connection state says a band
			// is connected.
			if (UARTService.mConnectionState == UARTService.STATE_CONNECTED) { // 已连接手环
				Log.e(TAG,"设置图片");
				morePanelMgr.switchBluetoothIconStatus(true); // 改变更多面板蓝牙的状态
				btn_refresh.setVisibility(View.VISIBLE);
				// A missing key means the device functions were never read. Their arrival
				// (ACTION_GET_FUNCTION_SUC) leads the receiver into the same sync choice as the
				// else branch here.
				if (!spf.contains("DEVICE_FUNCTION_NOTIFY1")) { // 如果不包含，需要重新取得
					sendBroadcast(new Intent("com.ks.wristband.ACTION_GET_FUNCTION"));
				} else {
					// DEVICE_SYNC_BACK selects a hand sync. Otherwise both change flags are stored
					// as true before ACTION_SYNC is sent, the same as in the receiver's
					// ACTION_GET_FUNCTION_SUC branch.
					if (spf.getBoolean("DEVICE_SYNC_BACK", false)) { // 如果设备需要返回步数据，也进行同步
						home_sync_date.setText(R.string.home_syncing);
						Log.v(TAG, "initData");
						sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
					} else {
						//权限配置--修改时间为true,进行同步
						SharedPrefereceUtil.save(spf, "FLAG_TIME_CHANGE", true);
						//权限配置--修改用户信息为true,进行同步
						SharedPrefereceUtil.save(spf, "FLAG_USERINFO_CHANGE", true);
						sendBroadcast(new Intent("com.ks.wristband.ACTION_SYNC"));
					}
				}
			}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reload runs 500 ms later on a new main-thread handler. It is skipped when onStop
		// found the app still in the foreground, for example when another activity of this app
		// covered this one.
		if (!isAppOnForeground) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					initData();
				}
			}, 500);
		}
	}

	@Override
	protected void onStart() {
		// Set before super.onStart so handler messages processed afterwards see the screen as
		// started.
		isRunning = true;
		super.onStart();
	}

	/**
	 * 更新数据
	 */
	private void updateData() {
		// Catches the managers up to today. For example, if calendar is three days behind, the
		// loop runs three times, adding one day to each manager and moving calendar forward, then
		// stops when the day strings are equal.
		while (sdf.format(calendar.getTime()).compareTo(sdf.format(new Date())) < 0) { // each day since, across months too
			runViewMgr.addOneDay();
			sleepViewMgr.addOneDay();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The managers are refreshed after the catch-up, so they always work on a day list that
		// ends today.
		runViewMgr.updateData();
		sleepViewMgr.updateData();
	}

	public void updateDate(Date date) {
		// Label logic: the same day string as now shows "today", and the day string of now minus
		// 24 hours shows "yesterday". Any other day shows the formatted date.
		if (sdf.format(date).equals(sdf.format(new Date()))) {
			home_date.setText(getString(R.string.run_title_today));
		} else if (sdf.format(date).equals(
				sdf.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)))) {
			home_date.setText(getString(R.string.run_title_yesterday));
		} else {
			home_date.setText(sdf.format(date));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	protected void onStop() {
		isRunning = false;
		// Recorded here so that onResume can tell a return from the background apart from a return
		// within the app.
		isAppOnForeground = isAppOnForeground();
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_more: // 更多面板
			panel_more.setVisibility(View.VISIBLE);
			panel_more.show();
			break;
		case R.id.btn_run_data: // 跑步数据
			// Each tab sets its own button backgrounds, puts its view in the middle panel, sets
			// the text colour (black for run, white for sleep) and shows that manager's current
			// date.
			findViewById(R.id.btn_run_data).setBackgroundResource(
					R.drawable.home_btn_run_on);
			findViewById(R.id.btn_sleep_data).setBackgroundResource(
					R.drawable.home_btn_sleep_off);
			middle_panel.removeAllViews();
			middle_panel.addView(view_run_data);

			home_date.setTextColor(Color.BLACK);
			home_sync_date.setTextColor(Color.BLACK);
			updateDate(runViewMgr.getCurrentDate());
			break;
		case R.id.btn_sleep_data: // 睡眠数据
			findViewById(R.id.btn_run_data).setBackgroundResource(
					R.drawable.home_btn_run_off);
			findViewById(R.id.btn_sleep_data).setBackgroundResource(
					R.drawable.home_btn_sleep_on);
			middle_panel.removeAllViews();
			middle_panel.addView(view_sleep_data);

			home_date.setTextColor(Color.WHITE);
			home_sync_date.setTextColor(Color.WHITE);
			updateDate(sleepViewMgr.getCurrentDate());
			break;
		case R.id.btn_link_status: // 连接状态
			// Three outcomes: prompt for Bluetooth or binding, start a scan when bound but not
			// connected, or request a hand sync when connected.
			if (!BLEUtil.isBluetoothOpen(this)
					|| spf.getString("DEVICE_ADDRESS", null) == null) { // 如果没打开蓝牙或没绑定设备,先绑定
				askOpenBlooth();
			} else { // 已打开蓝牙且也绑定
				if (UARTService.mConnectionState != UARTService.STATE_CONNECTED) { // 如果蓝牙打开，但没连接手环
					sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SCAN"));
				} else { // 如果连接手环情况下，提醒同步数据
					// No new sync is requested while the refresh button is animating, so repeated
					// taps do not queue duplicate syncs.
					if(UARTService.mConnectionState == UARTService.STATE_CONNECTED && !btn_refresh.isRefreshing()){
						Log.v(TAG, "btn_link_status");
						sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
					}

				}
			}
			break;
		case R.id.home_refresh: // 刷新数据
			// Same guard as the link-status button: a manual sync starts only when none is shown
			// as running.
			if(!btn_refresh.isRefreshing()){ //手动同步
				Log.v(TAG, "home_refresh");
				sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
			}

			break;
		}
	}

	/**
	 * Runs on a background thread. An empty response does nothing, and malformed JSON is only
	 * logged.
	 */
	public void getLatestVersion() {
		String url = "https://www.vendor.example/api/apps/version?app_id=1";
		String result = NetUtil.doGet(url);
		if (!StringUtil.isEmpty(result)) {
			try {
				JSONObject jsObj = new JSONObject(result);
				// A message is sent only when success is 1 and data.version is higher than the
				// installed versionCode. For example, server 12 against installed 11 posts
				// ACTION_FIND_NEW_VERSION with arg1 12 and obj set to data.url.
				if (jsObj.getInt("success") == 1) { // 获取成功
					int version = jsObj.getJSONObject(
							"data").getInt("version");
					if (version > getPackageManager().getPackageInfo(
							getPackageName(), 0).versionCode) { // 新版本
						// The version and URL travel in the message because the dialog has to be
						// built on the UI thread.
						Message msg = mHandler.obtainMessage();
						msg.obj = jsObj.getJSONObject(
								"data").getString("url");
						msg.arg1 = version;
						msg.what = ACTION_FIND_NEW_VERSION;
						mHandler.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "parse json error, result is " + result);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back first closes the more panel. Otherwise, a press more than 3000 ms after timeMarker
		// only shows the exit toast and records the time. A second press within 3000 ms falls
		// through to the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && panel_more.isShowing()) {
			panel_more.hide(); // 隐藏更多面板
		} else if (keyCode == KeyEvent.KEYCODE_BACK && System.currentTimeMillis() - timeMarker > 3000) {
			timeMarker = System.currentTimeMillis();
			Toast.makeText(this, R.string.exit_notice, Toast.LENGTH_SHORT).show();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate.
		unregisterReceiver(mReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);

		super.onDestroy();
	}

	/**
	 * 安装新版本
	 */
	private void askInstall(int version, final String url) {
		// The file name includes the version, so an APK already downloaded for that version is
		// offered for install instead of being downloaded again.
		final File apkFile = new File(Constant.downloadDir + "wrist_" + version
				+ ".apk");
		if (apkFile.exists()) {
			dialog = new AlertDialog(this)
					.setTitle(getString(R.string.home_update_title))
					.setContent(getString(R.string.home_install_ask))
					.setOkBtn(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							installNewVersion(apkFile);
							dialog.cancel();
						}
					}, getString(R.string.global_btn_install))
					.setCancelBtn(getString(R.string.global_btn_cancel));
		} else {
			dialog = new AlertDialog(this)
					.setTitle(getString(R.string.home_update_title))
					.setContent(getString(R.string.home_download_ask))
					.setOkBtn(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new Thread() {
								@Override
								public void run() {
									// The download thread creates the folder if needed and deletes
									// any file already at the target path before writing. The
									// dialog is closed at once, without waiting for the download.
									File dir = new File(Constant.downloadDir);
									if (!dir.exists()) {
										dir.mkdirs();
									}
									if (apkFile.exists()) {
										apkFile.delete();
									}
									NetUtil.download(url,
											apkFile.getAbsolutePath());
								};
							}.start();
							dialog.cancel();
						}
					}, getString(R.string.home_download_now))
					.setCancelBtn(getString(R.string.global_btn_cancel));
		}
		dialog.show();
	}

	/**
	 * 安装更新的应用
	 */
	private void installNewVersion(File apkFile) {
		// Opens the package installer through a file URI with the APK MIME type. It adds
		// FLAG_ACTIVITY_NEW_TASK.
		Uri uri = Uri.fromFile(apkFile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(installIntent);
	}

	/**
	 * 询问打开蓝牙
	 */
	private void askOpenBlooth() {
		// With Bluetooth off, the dialog opens system Bluetooth settings. The result returns as
		// REQUEST_FOR_OPEN_BLUETOOTH, and onActivityResult then checks binding. With Bluetooth on,
		// it goes straight to the binding check.
		if (!BLEUtil.isBluetoothOpen(this)) {
			dialog = new AlertDialog(this)
					.setContent(getString(R.string.home_open_bluetooth))
					.setOkBtn(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									android.provider.Settings.ACTION_BLUETOOTH_SETTINGS); // 系统蓝牙设置界面
							startActivityForResult(intent, Code.REQUEST_FOR_OPEN_BLUETOOTH);
							dialog.cancel();
						}
					}, getString(R.string.global_btn_setting))
					.setCancelBtn(getString(R.string.global_btn_cancel));
			dialog.show();
		} else {
			askBindDevice();
		}
	}

	/**
	 * 询问绑定设备
	 */
	private void askBindDevice() {
		// Prompts only when no DEVICE_ADDRESS is stored. The DeviceMgrActivity result is passed to
		// morePanelMgr by onActivityResult.
		if (spf.getString("DEVICE_ADDRESS", null) == null) {
			dialog = new AlertDialog(this)
					.setContent(getString(R.string.home_not_bind))
					.setOkBtn(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(HomeActivity.this,
									DeviceMgrActivity.class);
							startActivityForResult(intent, Code.REQUEST_FOR_BIND_DEVICE);
							dialog.cancel();
						}
					}, getString(R.string.home_bind_btn))
					.setCancelBtn(getString(R.string.global_btn_cancel));
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Binding results go to the more panel, target and setting changes rerun updateData, and a
		// return from Bluetooth settings repeats the binding check.
		if (requestCode == Code.REQUEST_FOR_BIND_DEVICE) { // 绑定设备
			morePanelMgr.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == Code.REQUEST_FOR_CHANGE_TARGET || requestCode == Code.REQUEST_FOR_CHANGE_SETTING) { // 自己
			updateData();
		} else if (requestCode == Code.REQUEST_FOR_OPEN_BLUETOOTH) { // 系统蓝牙设置
			askBindDevice();
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_STOP_PROCESS: // 隐藏进度条
				// ACTION_STOP_PROCESS may carry an optional toast text in obj.
				if (msg.obj != null) {
					Toast.makeText(HomeActivity.this, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
				}
				loadingDialog.cancel();
				break;
			case ACTION_FIND_NEW_VERSION: // 发现新版本
				// When the screen is not started, the found version is dropped and not shown
				// later.
				if (isRunning) {
					askInstall(msg.arg1, (String) msg.obj);
				}
				break;
			case ACTION_ASK_OPEN_BLUETOOTH: // 询问打开蓝牙
				askOpenBlooth();
				break;
			default:
				break;
			}
		}
	};
	private BroadcastReceiver mReceiver = new MyBroadcastReceiver();

	/**
	 * onReceive runs on the main thread, so it updates views directly.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ks.wristband.home.ACTION_HOME_FINISH".equals(action)) {
				finish();
			} else if ("com.ks.wristband.ACTION_CONNECTION_SUCCESS".equals(action)) { // 当连接成功时
				btn_refresh.setVisibility(View.VISIBLE);
				showSyncDate();
				morePanelMgr.switchBluetoothIconStatus(true);
			} else if ("com.ks.wristband.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { // 当找到服务要管理服务，显示图片
				System.out.println("ACTION_GATT_SERVICES_DISCOVERED");
				btn_refresh.setVisibility(View.VISIBLE);
				// An automatic sync after service discovery needs a bound device and either a
				// started screen or the firmware-change flag. Clearing that flag means only the
				// first discovery after a firmware change forces a sync while the screen is not
				// started.
				if (isRunning || spf.getBoolean("FLAG_FIRWARM_CHANGE", false)) {
					if (spf.getString("DEVICE_ADDRESS", null) != null) {
						home_sync_date.setText(R.string.home_syncing);
						// The hand sync is sent 1000 ms later, while the label already shows
						// "syncing".
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								Log.v(TAG, "run");
								sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
							}
						}, 1000);
						if (spf.getBoolean("FLAG_FIRWARM_CHANGE", false)) {
							SharedPrefereceUtil.save(spf,
									"FLAG_FIRWARM_CHANGE", false);
						}
					}
				}
			} else if ("com.ks.wristband.ACTION_LOST_CONNECTION".equals(action)) {
			    Log.v(TAG, "断开连接");
				System.out.println("ACTION_LOSE_CONNECTION");
				showSyncDate();
				btn_refresh.setVisibility(View.GONE);
				morePanelMgr.switchBluetoothIconStatus(false);
				// Losing the connection hides the refresh button and sets the battery display to
				// its disconnected state with 0.
				morePanelMgr.updateBattery(false, 0);
			} else if ("com.ks.wristband.ACTION_RECEIVE_DEVICE_INFO".equals(action)) { // 广播过来的循环的电池
				// 66 is used when the broadcast carries no energy extra.
				int energy = intent.getIntExtra("energy", 66);
				morePanelMgr.updateBattery(true, energy);
			} else if ("com.ks.wristband.ACTION_SYNCING".equals(action)) {
				System.out.println("ACTION_SYNCING");
				btn_refresh.start();
				home_sync_date.setText(R.string.home_syncing);
			} else if ("com.ks.wristband.ACTION_PROGRESS_CHANGE".equals(action)) {
				int progress = intent.getIntExtra("progress", 100);
				// Only a value of 100 counts as done. For example, 40 keeps the refresh animation
				// running, while 100 stops it, reloads data and, if no firmware update was
				// accepted yet, checks firmware online.
				if (progress == 100) { // 同步完成
					showSyncDate();
					btn_refresh.stop();
					updateData();
					if (!hasCheckDeviceVersion && Tools.isNetworkConnected(HomeActivity.this)) {
						new Thread() {
							@Override
							public void run() {
								getDeviceLastVersion();
							}
						}.start();
					}
				} else {
					btn_refresh.start();
				}
			} else if ("com.ks.wristband.ACTION_START_CONN".equals(action)) {
				System.out.println("ACTION_START_CONN");
				home_sync_date.setText(R.string.home_connecting);
			} else if ("com.ks.wristband.ACTION_SCAN_START".equals(action)) {
				System.out.println("ACTION_SCAN_START");
				home_sync_date.setText(R.string.home_scaning);
			} else if ("com.ks.wristband.ACTION_SCAN_STOP".equals(action)) {
				System.out.println("ACTION_SCAN_STOP");
				showSyncDate();
			} else if ("com.ks.wristband.ACTION_SCAN_SUCCESS_DEVICE".equals(action)) {
			} else if ("com.ks.wristband.ACTION_OTA_RESCUSE".equals(action)) { // 设备需要恢复
				// Set before the query thread starts, so the update dialog uses the recovery text
				// and passes needRescuse to OtaActivity.
				needRescuseDevice = true;
				if (Tools.isNetworkConnected(HomeActivity.this)) {
					new Thread() {
						@Override
						public void run() {
							getDeviceLastVersion();
						}
					}.start();
				}
			} else if ("com.ks.wristband.ACTION_GET_FUNCTION_SUC".equals(action)) { // 读取设置成功，主动同步数据
				// Same choice as in initData once the device functions are known.
				if (spf.getBoolean("DEVICE_SYNC_BACK", false)) { // 如果设备需要返回步数据，也进行同步
					home_sync_date.setText(R.string.home_syncing);
					Log.v(TAG, "home _ACTION_GET_FUNCTION_SUC");
					sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
				} else {
					//权限配置--修改时间为true,进行同步
					SharedPrefereceUtil.save(spf, "FLAG_TIME_CHANGE", true);
					//权限配置--修改用户信息为true,进行同步
					SharedPrefereceUtil.save(spf, "FLAG_USERINFO_CHANGE", true);
					sendBroadcast(new Intent("com.ks.wristband.ACTION_SYNC")); //发送同步广播
				}
			}
		}

	}

	/**
	 * 显示同步数据
	 */
	private void showSyncDate() {
		// When no sync date has been stored, the label keeps its current text, for example
		// "syncing".
		String syncDate = spf.getString("DEVICE_SYNC_DATE", null);
		if (syncDate != null) {
			String content = String.format(
					getString(R.string.run_sync_date), syncDate);
			home_sync_date.setText(content);
		}
	}

	/**
	 * 判断程序是否位于前台运行
	 */
	public boolean isAppOnForeground() {
		// Returns true only when a running process named after the package has importance
		// FOREGROUND. A null process list gives false.
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Set by ACTION_OTA_RESCUSE. It chooses the recover wording and is passed to OtaActivity. It
	 * is cleared when the firmware query returns an empty response.
	 */
	private boolean needRescuseDevice;
	/**
	 * 获取设备的最新版本
	 */
	private void getDeviceLastVersion() {
		// -1 means no device id is stored, and then no request is made.
		int deviceId = spf.getInt("DEVICE_ID", -1);
		Log.i(TAG, "DEVICE_ID = "+deviceId);
		if (deviceId != -1) {
			String url = "https://www.vendor.example/api/firmwares/version?device_id=" + deviceId;
			String result = NetUtil.doGet(url);
			if (!StringUtil.isEmpty(result)) {
				try {
					JSONObject jsObj = new JSONObject(result);
					if (jsObj.getInt("success") == 1) { // 获取成功
						int version = jsObj.getJSONObject(
								"data").getInt("version");
						// The stored version defaults to 1. For example, server version 5 against
						// a stored 3 calls askUpdateDevice with data.url and 5.
						int curVersion =  spf.getInt("DEVICE_VERSION", 1);
						if (version > curVersion) {
							String downloadUrl = jsObj.getJSONObject(
									"data")
									.getString("url");
							askUpdateDevice(downloadUrl, jsObj.getJSONObject(
									"data").getInt(
									"version"));
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "parse json error, result is " + result);
				}
			} else {
				needRescuseDevice = false;
			}
		}
	}

	private void askUpdateDevice(final String url, final int latestVersion) {
		// Posted to mHandler because getDeviceLastVersion calls this from a background thread and
		// dialogs need the UI thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				dialog = new AlertDialog(HomeActivity.this)
						.setContent(
								needRescuseDevice ? getString(R.string.home_recover) :
										getString(R.string.home_device_update))
						.setOkBtn(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(HomeActivity.this,
										OtaActivity.class);
								intent.putExtra("downloadUrl", url);
								intent.putExtra("latestVersion", latestVersion);
								intent.putExtra("needRescuse", needRescuseDevice);
								// Set only when the user accepts. Cancelling leaves it false, so
								// the next finished sync asks again.
								hasCheckDeviceVersion = true;
								startActivityForResult(intent, Code.REQUEST_FOR_UPGRADE);
								dialog.cancel();
							}
						}, getString(R.string.home_upgrade))
						.setCancelBtn(getString(R.string.global_btn_cancel));
				dialog.show();
			}
		});
	}
}
