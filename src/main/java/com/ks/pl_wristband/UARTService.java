/*
 * Runs in the background as an Android service that keeps one bound wristband connected over
 * Bluetooth LE and exchanges fixed 16-byte command frames with it. Other app components control it
 * only through broadcast actions, and it reports back the same way. A repeating timer scans for
 * the stored device address and connects when it is seen. After notifications are enabled, each
 * reply arriving in onCharacteristicChanged triggers the next command. That chain runs device
 * info, time, user info, alarms, goal, reminders, then day-by-day step data and sleep data,
 * storing the results in the databases. Commands are written on one BLE handler thread and resent
 * every second until a reply arrives or four writes have gone unanswered.
 */
package com.ks.pl_wristband;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.ks.pl_wristband.common.ByteDataConvertUtil;
import com.ks.pl_wristband.common.CaloriaUtil;
import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.DistanceUtil;
import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.common.StringUtil;
import com.ks.pl_wristband.common.Tools;
import com.ks.pl_wristband.common.UartLogUtil;
import com.ks.pl_wristband.db.ClockDao;
import com.ks.pl_wristband.db.SleepDataDao;
import com.ks.pl_wristband.db.SportDataDao;
import com.ks.pl_wristband.vo.Clock;
import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.vo.SleepItem;
import com.ks.pl_wristband.vo.SportData;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Work runs on several threads: Timer threads for periodic scanning and syncing, the "BLE_Thread"
 * handler for writes, retries and timeouts, the main thread for Toasts and the adapter restart,
 * and whatever thread the Bluetooth stack uses for GATT callbacks. Most state is shared between
 * them as plain fields.
 */
public class UARTService extends Service {
    private final static String TAG = "UARTService";
    /**
     * Null while automatic scanning is stopped. startBLEScanTimer replaces it with a fresh Timer
     * each time scanning is turned on.
     */
    private Timer scanTimer = new Timer();//自动扫描连接定时任务
    private Timer syncTimer = new Timer();//后台同步定时任务
    /**
     * Created while the service is constructed, so it posts to the main looper. Toasts and the
     * disable/enable restart of the adapter go through it.
     */
    private Handler mainHandler = new Handler();

    /**
     * Set by ACTION_HAND_SYNC and cleared in stopSync. While set, a sync continues even when the
     * device reports sleep status 2, which otherwise cancels a background sync.
     */
    private boolean isHandOperation = false; //手动同步标志
    /**
     * Set when the write of the OTA-mode frame is confirmed. While set, close() does not restart
     * automatic scanning, and only ACTION_OTA_FINISH clears it.
     */
    private boolean isOTA = false;//OTA模式标志

    /**
     * 蓝牙
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address used for the current GATT object. connect() reuses mBluetoothGatt only when it is
     * asked for this same address again, and close() resets it to null.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * True from the start of an LE scan until scanStopBlock runs or the wanted device is found.
     * While it is true, scanBle only re-broadcasts ACTION_SCAN_START.
     */
    private boolean isScaning = false;//扫描标志
    /**
     * Handler on the dedicated BLE thread. Command runnables, their one-second retries, the scan
     * stop block and the ten-second connect timeout are all posted here, so they run one after
     * another.
     */
    private Handler mHandler;//BLE 操作线程
    private SharedPreferences spf;// 本地数据保存工具
    /**
     * Address from a manual scan. When it is set, onLeScan looks for it instead of the stored
     * DEVICE_ADDRESS. deal0X07RespData clears it once the device answers a bind or unbind.
     */
    private String unbind_address;// 手动扫描时需要连接的设备地址

    private SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
    /**
     * Text log of every written frame, received frame and parsed record. stopSync hands it to
     * UartLogUtil and starts a new buffer.
     */
    private StringBuffer sb = new StringBuffer();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The "data" preferences hold the bound address, user profile, goals, reminder settings,
        // "changed" flags and device function bits that the command builders read.
        spf = getSharedPreferences("data", Context.MODE_PRIVATE);
        initBroadcastReceiver();
        // Fills mBluetoothAdapter, which the scan and connect code later dereferences.
        initialize();//初始化蓝牙设备
        HandlerThread bleHandlerThread = new HandlerThread("BLE_Thread");
        bleHandlerThread.start();
        // mHandler must exist before any scan or command runs, since scanBle and sendCommand post
        // to it.
        mHandler = new Handler(bleHandlerThread.getLooper());
        // Returns without a timer when no device address has been stored yet.
        startBLEScanTimer(true);//启动蓝牙扫描连接任务，若存在已绑定设备
    }

    /**
     * 初始化广播接收器
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        //扫描
        filter.addAction("com.ks.wristband.ACTION_HAND_SCAN");
        //绑定
        filter.addAction("com.ks.wristband.ACTION_BIND_DEVICE");
        //解绑
        filter.addAction("com.ks.wristband.ACTION_UNBIND_DEVICE");
        //设置时间
        filter.addAction("com.ks.wristband.ACTION_SET_TIME");
        //设置用户信息
        filter.addAction("com.ks.wristband.ACTION_SET_USER_INFO");
        //闹钟提醒
        filter.addAction("com.ks.wristband.ACTION_SET_CLOCK");
        //久坐提醒
        filter.addAction("com.ks.wristband.ACTION_REMIND_ACT");
        //设置目标
        filter.addAction("com.ks.wristband.ACTION_SET_TARGET");
        //获取设备信息
        filter.addAction("com.ks.wristband.ACTION_GET_DEVICE_INFO");
        //获取设备时间
        filter.addAction("com.ks.wristband.ACTION_GET_DEVICE_TIME");
        //同步运动数据
        filter.addAction("com.ks.wristband.ACTION_SYNC_RUN_DATA");
        //同步睡眠数据
        filter.addAction("com.ks.wristband.ACTION_SYNC_SLEEP_DATA");
        //手机来电提醒
        filter.addAction("com.ks.wristband.ACTION_SET_PHONE_NOTICE");
        //停止来电提醒
        filter.addAction("com.ks.wristband.ACTION_CLEAR_PHONE_NOTICE");
        //重启设备
        filter.addAction("com.ks.wristband.ACTION_RESET_DEVICE");
        //进入升级模式
        filter.addAction("com.ks.wristband.ACTION_OTA_MODE");
        //手动同步
        filter.addAction("com.ks.wristband.ACTION_HAND_SYNC");
        //防丢提醒
        filter.addAction("com.ks.wristband.ACTION_REMIND_LOST");
        //后台同步任务
        filter.addAction("com.ks.wristband.ACTION_SYNC");
        //断开服务连接
        filter.addAction("com.ks.wristband.ACTION_CLOSE_CONN");
        //完全断开服务连接
        filter.addAction("com.ks.wristband.ACTION_CLOSE_CONN_COMPLETELY");
        //升级完成
        filter.addAction("com.ks.wristband.ACTION_OTA_FINISH");
        //获取设备所含功能
        filter.addAction("com.ks.wristband.ACTION_GET_FUNCTION");
        // Registers the receiver for every action above; onDestroy unregisters the same mReceiver.
        Tools.registerReceiver(this, mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Close without restarting scanning first, then stop both timers, so nothing schedules new
        // work during shutdown.
        unregisterReceiver(mReceiver);
        close(false);
        startBLEScanTimer(false);
        startSyncScanTimer(false);
        // mDiscoveryReceiver is registered only while a classic discovery runs, so unregistering
        // it here throws IllegalArgumentException in the usual case. That exception is caught and
        // logged.
        try {
            unregisterReceiver(mDiscoveryReceiver);
        } catch (IllegalArgumentException e) {
            Log.v(TAG, "no classic discovery running");
        }
        // Quitting the BLE looper drops any pending command retries and timeouts.
        mHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * 初始化设备
     *
     * @return
     */
    private boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        } else {
            //蓝牙开启关闭判断
            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            }
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    /**
     * 启动自动扫描连接定时任务
     *
     * @param open true: 开启定时任务  false：关闭定时任务
     */
    private void startBLEScanTimer(boolean open) {
        // Stopping also stops any LE scan in progress, but only when a timer exists. Starting
        // always cancels the old timer first, so at most one scan task is scheduled.
        if (!open) {
            //关闭自动任务
            if (scanTimer != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                scanTimer.cancel();
                scanTimer = null;
            }
        } else {
            //启动自动任务
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }

            //未绑定不启用任务
            if (spf.getString("DEVICE_ADDRESS", null) == null) {
                Log.i(TAG, "未绑定设备，不启动BLE扫描定时任务，接收到绑定成功后再启动。");
                return;
            }

            scanTimer = new Timer();
            TimerTask scantask = new TimerTask() {
                @Override
                public void run() {
                    scanBle();
                }
            };
            Log.i(TAG, "启动BLE设备自动连接定时任务");
            // First tick after 3 s, then every 15 s. Each tick runs scanBle on the timer thread,
            // and a scan stops after SCAN_PERIOD of 10 s, so it has finished before the next tick.
            scanTimer.schedule(scantask, 3000, 15000);
        }
    }


    /**
     * 启动后台同步定时任务
     *
     * @param open true: 开启定时任务  false：关闭定时任务
     */
    private void startSyncScanTimer(boolean open) {
        // Cancels but does not null syncTimer, so a later start always builds a new Timer.
        if (!open) {
            //关闭自动任务
            if (syncTimer != null) {
                syncTimer.cancel();
            }
        } else {
            //启动自动任务
            syncTimer = new Timer();
            TimerTask syncTask = new TimerTask() {
                @Override
                public void run() {
                    sync();
                }
            };
            Log.i(TAG, "启动后台同步定时任务");
            // Aligns the first background sync to one minute before the next quarter hour. At
            // minute 7, 7 % 15 is 7, so minute = 8 and start = 7 × 60000 = 420000 ms. Seconds are
            // ignored, and at minute 14 the delay is 0.
            int minute = 15 - Calendar.getInstance().get(Calendar.MINUTE) % 15;
            int start = (minute - 1) * 1000 * 60;
            Log.i(TAG, "现在时间:" + minute + "分" + start + "ms后启动同步任务。");
            // After the first run, the sync repeats every 15 minutes.
            syncTimer.schedule(syncTask, start, 15 * 60 * 1000);
        }
    }

    /**
     * 扫面蓝牙
     */
    private static final int SCAN_PERIOD = 10000; //BLE扫面周期

    /**
     * Checks run in order: an ongoing scan, an existing connection, no address to look for (which
     * also stops the timer), Bluetooth off, and a pending isHandReboot skip. Only when all of
     * these pass does a new 10 s scan start.
     */
    private void scanBle() {
        Log.v(TAG, "spf---address = " + spf.getString("DEVICE_ADDRESS", null) + "-----unbind_address = " + unbind_address);
        if (isScaning) {
            sendBroadcast(new Intent("com.ks.wristband.ACTION_SCAN_START"));
            Log.i(TAG, "正在扫描");
        } else if (mConnectionState == STATE_CONNECTED) {
            Log.i(TAG, "设备处于已连接状态");
            sendBroadcast(new Intent("com.ks.wristband.ACTION_CONNECTION_SUCCESS"));
        } else {
            Log.i(TAG, "开始扫描BLE设备");

            //未绑定、没有需要连接的设备、蓝牙未开启不启用任务
            if (spf.getString("DEVICE_ADDRESS", null) == null && unbind_address == null) {
                Log.i(TAG, "未绑定设备，结束此次扫描 , 并尝试取消自动扫描任务");
                startBLEScanTimer(false);
                return;
            } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                Log.i(TAG, "未开启蓝牙，结束此次扫描");
                return;
            } else if (isHandReboot) {
                isHandReboot = false;
                return;
            }
            isScaning = true;
            sendBroadcast(new Intent("com.ks.wristband.ACTION_SCAN_START"));

            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // scanStopBlock ends the scan after 10 s unless onLeScan finds the device first and
            // removes the block.
            mHandler.postDelayed(scanStopBlock, SCAN_PERIOD);
        }

    }


    /**
     * Advertising field types whose data decodeDeviceName reads as the device name.
     */
    private static final int COMPLETE_LOCAL_NAME = 9;
    private static final int SHORTENED_LOCAL_NAME = 8;
    /**
     * Called for every advertisement seen. Only the address being looked for matters; all other
     * devices are only logged.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String local_name = decodeDeviceName(scanRecord);
            Log.i(TAG, "扫描到的蓝牙名地址：" + local_name + "--" + device.getAddress() + "-----rssi = " + rssi);
            // A manual scan target in unbind_address takes priority over the stored binding. With
            // neither set, the address is "" and no device matches.
            final String address = unbind_address == null ? spf.getString("DEVICE_ADDRESS", "") : unbind_address;
            if (device.getAddress().equals(address)) {
                // When the advertised name contains "Dfu", the device is reported as needing
                // rescue and scanning goes on. This broadcast repeats for each such advertisement
                // until the scan stops.
                if (local_name == null || local_name.indexOf("Dfu") == -1) { // no name field: not the DFU loader
                    // The pending stop block is removed so it does not later broadcast
                    // ACTION_SCAN_STOP for a scan that already ended with a match.
                    mHandler.removeCallbacks(scanStopBlock);
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    isScaning = false;
                    sendBroadcast(new Intent("com.ks.wristband.ACTION_SCAN_SUCCESS_DEVICE"));
                    //允许连接
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startBLEScanTimer(false);
                            connect(address);
                        }
                    });
                } else {
                    //dfu 救援模式
                    sendBroadcast(new Intent("com.ks.wristband.ACTION_OTA_RESCUSE"));
                }
            }
        }
    };


    /**
     * 停止搜索任务
     */
    private Runnable scanStopBlock = new Runnable() {
        @Override
        public void run() {
            isScaning = false;
            sendBroadcast(new Intent("com.ks.wristband.ACTION_SCAN_STOP"));
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    };


    // 连接设备的方法
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || StringUtil.isEmpty(address)) {
            Log.w(TAG, "BluetoothAdapter 未初始化或address为空");
            return false;
        }
        // Attempts are refused unless the state is DISCONNECTED, so a connection that is
        // CONNECTING or CONNECTED is never replaced here.
        if (mConnectionState != STATE_DISCONNECTED) {
            return false;
        }
        sendBroadcast(new Intent("com.ks.wristband.ACTION_START_CONN"));

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "未找到地址为" + address + "的设备，无法连接。");
            return false;
        }

        Log.d(TAG, "正在尝试连接设备.");
        mConnectionState = STATE_CONNECTING;
        // The existing GATT object is reconnected only for the same address. Otherwise connectGatt
        // is called with autoConnect false and mGattCallback.
        if (mBluetoothDeviceAddress != null
                && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "使用之前的gatt.");
            mBluetoothGatt.connect();
        } else {
            Log.d(TAG, "使用新的gatt.");
            mBluetoothGatt = device.connectGatt(UARTService.this, false, mGattCallback);
        }
        mBluetoothDeviceAddress = address;
        // If notifications are not enabled within 10 s, mGattCallbackFiledTask starts classic
        // discovery. onDescriptorWrite removes this task once the state reaches CONNECTED.
        mHandler.postDelayed(mGattCallbackFiledTask, 10000);
        return true;
    }


    // 关闭连接并重新开启定时扫描
    private void close() {
        close(true);
    }


    /**
     * 关闭蓝牙服务
     */
    private synchronized void close(boolean startScane) {
        isSyncing = false;
        calling = false;
        hasConn = false;
        if (mBluetoothGatt != null) {
            Log.w(TAG, "关闭mBluetoothGatt");
            startSyncScanTimer(false);// 取消同步定时任务
            mBluetoothDeviceAddress = null;
            // The cache is refreshed before close(), while the GATT object can still be used.
            refreshDeviceCache(mBluetoothGatt);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = null;
            mConnectionState = STATE_DISCONNECTED;
            sendBroadcast(new Intent("com.ks.wristband.ACTION_LOST_CONNECTION"));
            if (startScane) {
                // While an upgrade is running, the scan timer stays off until ACTION_OTA_FINISH
                // turns it back on.
                if (!isOTA) {
                    startBLEScanTimer(true);//开启定时扫描
                }
            }
        }
    }


    /**
     * 刷新手机蓝牙连接缓存
     *
     * @param gatt
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 接收广播
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ks.wristband.ACTION_HAND_SCAN".equals(action)) {
                Log.i(TAG, "> 手动扫描");
                // A null extra falls back to the stored binding inside scanBle and onLeScan.
                unbind_address = intent.getStringExtra("bind_device_macAddress");
                scanBle();
            } else if ("com.ks.wristband.ACTION_BIND_DEVICE".equals(action)) {
                Log.i(TAG, "> 绑定");
                // Bind and unbind frames are written once without retry. The result arrives as a
                // 0x07 reply and is handled in deal0X07RespData.
                sendCommand(CMD_BIND_DEVICE, false);
            } else if ("com.ks.wristband.ACTION_UNBIND_DEVICE".equals(action)) {
                Log.i(TAG, "> 解绑");
                sendCommand(CMD_UNBIND_DEVICE, false);
            } else {
                // Handled before the connection check so that scanning restarts even while no
                // device is connected.
                if ("com.ks.wristband.ACTION_OTA_FINISH".equals(action)) {
                    Log.i(TAG, "> 升级完成，重新开始连接任务");
                    isOTA = false;
                    startBLEScanTimer(true);
                }
                //连接成功后进行的类同步操作
                if (mBluetoothGatt == null) {
                    sendBroadcast(new Intent("com.ks.wristband.ACTION_LOST_CONNECTION"));
                    Log.i(TAG, "> 设备未连接，忽略任何同步命令");
                    return;
                }
                if ("com.ks.wristband.ACTION_SET_TIME".equals(action)) {
                    //设置设备时间
                    Log.i(TAG, "> 更新设备时间");
                    // While syncing, replies advance the chain, so a standalone command here would
                    // trigger an extra chain step. The single-setting actions are therefore
                    // ignored during a sync.
                    if (!isSyncing) {
                        do0X01_setTime();
                    }
                } else if ("com.ks.wristband.ACTION_SET_USER_INFO".equals(action)) {
                    Log.i(TAG, "> 更新用户信息");
                    if (!isSyncing) {

                        do0X02_setUserInfo();
                    }
                } else if ("com.ks.wristband.ACTION_REMIND_ACT".equals(action)) {
                    Log.i(TAG, "> 更新久坐活动提醒");
                    if (!isSyncing) {
                        do0x08_remindAct();
                    }
                } else if ("com.ks.wristband.ACTION_SET_CLOCK".equals(action)) {
                    Log.i(TAG, "> 更新闹钟信息");
                    if (!isSyncing) {
                        // A Clock in the intent makes do0X03_setClock send just that alarm
                        // (once_clock mode) instead of walking the stored list.
                        do0X03_setClock((Clock) intent.getSerializableExtra("clock"));
                    }
                } else if ("com.ks.wristband.ACTION_SET_TARGET".equals(action)) {
                    Log.i(TAG, "> 设置目标");
                    if (!isSyncing) {
                        do0X04_setTarget();
                    }
                } else if ("com.ks.wristband.ACTION_GET_DEVICE_INFO".equals(action)) {
                    Log.i(TAG, "> 获取设备信息");
                    if (!isSyncing) {
                        do0X0A_getDeviceInfo();
                    }
                } else if ("com.ks.wristband.ACTION_GET_DEVICE_TIME".equals(action)) {
                    Log.i(TAG, "> 获取设备时间");
                    if (!isSyncing) {
                        sendCommand(CMD_GET_DEVICE_TIME);
                    }
                } else if ("com.ks.wristband.ACTION_SYNC_RUN_DATA".equals(action)) {
                    Log.i(TAG, "> 同步运动数据");
                    if (!isSyncing) {
                        do0X13_startSyncSport();
                    }
                } else if ("com.ks.wristband.ACTION_SYNC_SLEEP_DATA".equals(action)) {
                    Log.i(TAG, "> 同步睡眠数据");
                    if (!isSyncing) {
                        do0X16_startSyncSleep();
                    }
                } else if ("com.ks.wristband.ACTION_REMIND_LOST".equals(action)) {
                    Log.i(TAG, "> 防丢提醒");
                    if (!isSyncing) {
                        do0x09_switchRemindLost();
                    }
                } else if ("com.ks.wristband.ACTION_SET_PHONE_NOTICE".equals(action)) {
                    Log.e(TAG, "> 开启来电提醒 + isSyncing =" + isSyncing);
                    // Bit 0x02 of the NOTIFY2 function byte, reported by command 0x0E, marks call
                    // reminder support.
                    int func = spf.getInt("DEVICE_FUNCTION_NOTIFY2", Constant.DEVICE_FUNCTION_NOTIFY2_DEFAULT);
                    if ((func & 0x02) == 0x02) {
                        // While calling is true, sendCommand drops every frame except the two
                        // call-notice frames, so the call reminder is not delayed by other
                        // commands.
                        calling = true;//标记正在通话中
                        if (!isSyncing) {
                            sendCommand(CMD_SET_PHONE_NOTICE);
                        } else {
                            //打断同步来电
                            Log.w(TAG, "正在同步中，来电提醒");
                            // A running sync is cut off: its pending retry is removed and stopSync
                            // clears the lock. The notice is then sent 500 ms later on the BLE
                            // thread.
                            mHandler.removeCallbacks(command);
                            stopSync();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(CMD_SET_PHONE_NOTICE);
                                }
                            }, 500);
                        }
                    } else {
                        Log.e(TAG, "> 不支持来电");
                    }
                } else if ("com.ks.wristband.ACTION_CLEAR_PHONE_NOTICE".equals(action)) {
                    Log.i(TAG, "> 停止来电提醒");
                    int func = spf.getInt("DEVICE_FUNCTION_NOTIFY2", Constant.DEVICE_FUNCTION_NOTIFY2_DEFAULT);
                    if ((func & 0x02) == 0x02) {
                        // During a sync the stop frame is not sent and calling stays true, so
                        // other commands keep being dropped until a later clear or a close().
                        if (!isSyncing) {
                            sendCommand(CMD_CLEAR_PHONE_NOTICE);
                            calling = false;
                        }
                    } else {
                        Log.e(TAG, "> 不支持来电");
                    }

                } else if ("com.ks.wristband.ACTION_RESET_DEVICE".equals(action)) {
                    Log.i(TAG, "> 重置设备");
                    // Written once without retry, because no reply is awaited.
                    sendCommand(CMD_RESET_DEVICE, false);
                } else if ("com.ks.wristband.ACTION_OTA_MODE".equals(action)) {
                    Log.i(TAG, "> OTA模式");
                    // OTA mode is refused while a sync is running, and the caller is told through
                    // ACTION_OTA_CONFLICT_SYNC.
                    if (isSyncing) {
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_OTA_CONFLICT_SYNC"));
                    } else {
                        sendCommand(CMD_OTA_MODE, false);
                    }
                } else if ("com.ks.wristband.ACTION_HAND_SYNC".equals(action)) {
                    Log.i(TAG, "> 手动同步");
                    // Marks the sync as manual so it is not cancelled when the device reports that
                    // it is sleeping.
                    isHandOperation = true;
                    sync();
                } else if ("com.ks.wristband.ACTION_SYNC".equals(action)) {
                    Log.i(TAG, "> 基础同步");
                    sync();
                } else if ("com.ks.wristband.ACTION_CLOSE_CONN".equals(action)) {
                    Log.i(TAG, "> 断开连接");
                    close();
                } else if ("com.ks.wristband.ACTION_CLOSE_CONN_COMPLETELY".equals(action)) {
                    Log.i(TAG, "> 完全断开连接");
                    // Closes without restarting scanning and also stops the scan timer, so no
                    // automatic reconnect follows.
                    close(false);
                    startBLEScanTimer(false);
                } else if ("com.ks.wristband.ACTION_GET_FUNCTION".equals(action)) {
                    Log.i(TAG, "> 获取设备所含功能");
                    // If this frame gets no reply after four writes, sendCommand stores the
                    // default function bytes and still broadcasts ACTION_GET_FUNCTION_SUC.
                    sendCommand(CMD_DEVICE_FUNCTION);
                }
            }

        }
    }

    /**
     * 连接状态改变
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Public and static, so other classes can read the link state without a binding.
     */
    public static int mConnectionState = STATE_DISCONNECTED;
    /**
     * Guards against a repeated CONNECTED callback, which would otherwise rediscover services and
     * create a second sync timer.
     */
    private boolean hasConn = false;

    /**
     * Set just before the adapter is disabled after GATT error 129, and consumed by the next
     * scanBle call.
     */
    private boolean isHandReboot = false;

    /**
     * A successful connect leads to discoverServices, then enableTXNotification, then
     * onDescriptorWrite setting CONNECTED. Every reply from the device arrives in
     * onCharacteristicChanged.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange " + gatt.toString() + " " + status + " " + newState);
            // Any non-success status closes the connection, and close() restarts scanning.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {//STATE_CONNECTED
                    if (!hasConn) {
                        hasConn = true;
                        Log.i(TAG, "BLE设备连接成功");
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_CONNECTION_SUCCESS"));
                        // Uses the mBluetoothGatt field, not the gatt argument; discovery results
                        // arrive in onServicesDiscovered.
                        mBluetoothGatt.discoverServices();
                        //开启 15 分钟后台同步
                        startSyncScanTimer(true);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//STATE_DISCONNECTED
                    hasConn = false;
                    mConnectionState = STATE_DISCONNECTED;
                    // Turns notifications off while the GATT object is still open, before close()
                    // releases it.
                    enableTXNotification(false);
                    Log.i(TAG, "BLE设备连接断开");
                    close();
                }
            } else {
                close();
            }
        }


        /**
         * 当用户调用 discoverServices() 后返回新的通道集
         * @param gatt
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "连接设备服务成功");
                enableTXNotification(true);// 使能接收
                sendBroadcast(new Intent("com.ks.wristband.ACTION_GATT_SERVICES_DISCOVERED"));
            } else if (status == 3) {
                Log.i(TAG, "连接设备服务失败");
                close();
            } else {
                isSyncing = false;
                calling = false;
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // A Toast tells the user, and the adapter is then disabled and enabled again 5 s
                // later. isHandReboot makes the next scan tick skip so it does not run while the
                // adapter restarts.
                if (status == 129) {//GATT_INTERNAL_ERROR BT 发生内部错误。需要重新开启蓝牙
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UARTService.this, "蓝牙异常，请重启蓝牙", Toast.LENGTH_SHORT).show();
                            if (mBluetoothAdapter.isEnabled()) {
                                isHandReboot = true;
                                mBluetoothAdapter.disable();
                                mainHandler.postDelayed(new Runnable() { // 5 s later, without holding the main thread
                                    @Override
                                    public void run() {
                                        mBluetoothAdapter.enable();
                                    }
                                }, 5000);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Characteristic 读取结果
         * 所有读取的回调都会到这里 需要自己通过uuid区分数据用途
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads are only logged. The protocol uses writes and notifications.
            Log.i(TAG, "onCharacteristicRead " + gatt.toString() + " " + characteristic + " " + status);
            Log.i(TAG, "read < " + toHexString(characteristic.getValue()));

        }

        /**
         * Characteristic的写入返回
         * 所有写入操作成功后都会到这里
         *
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Write confirmations are logged and added to sb. Byte 2 of the written frame is the
            // command code.
            Log.i(TAG, "onCharacteristicWrite " + gatt.toString() + " " + characteristic);
            Log.i(TAG, "write > " + toHexString(characteristic.getValue()));
            sb.append(sdf3.format(new Date())).append(" : write > ").append(toHexString(characteristic.getValue())).append("\r\n");
            int cmd = characteristic.getValue()[2];
            // Only a confirmed write of the OTA frame switches on OTA mode and tells the UI.
            if (cmd == CMD_OTA_MODE[2]) {
                isOTA = true;
                sendBroadcast(new Intent("com.ks.wristband.ACTION_INTO_OTA"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A first byte of 1 means the notification-enable value was written. Only here does
            // the state become CONNECTED, which also cancels the 10 s connect timeout.
            if (descriptor.getValue()[0] == 1) {
                mConnectionState = STATE_CONNECTED;
                mHandler.removeCallbacks(mGattCallbackFiledTask);
            }
        }

        /**
         * Characteristic 发生变化时
         * Characteristic 上的值发生改变时就会触发这里
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notification cancels the pending retry of whatever command is current,
            // whichever command it actually answers. Then byte 2 picks the handler.
            Log.i(TAG, "onCharacteristicChanged " + gatt.toString() + " " + characteristic);
            byte[] data = characteristic.getValue();
            Log.i(TAG, "receive > " + toHexString(data));
            sb.append(sdf3.format(new Date())).append(" : receive > ").append(toHexString(data)).append("\r\n\r\n");
            if (command != null) {
                mHandler.removeCallbacks(command);
            }
            //解析命令字
            int cmd = data[2];
            // During a sync, each handler starts the next step: 0x0A → 0x01 → 0x02 → 0x03 (per
            // alarm) → 0x04 → 0x08 → 0x09 → 0x13/0x14 per day → 0x15 → 0x16/0x17 per night → 0x18,
            // which starts 0x16 again. Unlisted codes are ignored.
            switch (cmd) {
                case 0x01://rX确认设置时间
                    sendProgressBroadcast(20);
                    // Clearing the changed flag lets the next sync skip this step, as
                    // do0X02_setUserInfo and the later builders do for theirs.
                    SharedPrefereceUtil.save(spf, "FLAG_TIME_CHANGE", false);
                    if (isSyncing) {
                        do0X02_setUserInfo();
                    }
                    break;
                case 0x02://rX确认用户信息
                    sendProgressBroadcast(30);
                    SharedPrefereceUtil.save(spf, "FLAG_USERINFO_CHANGE", false);
                    if (isSyncing) {
                        do0X03_setClock(null);
                    }
                    break;
                case 0x03://rX确认闹钟提醒
                    deal0x03RespData(data);
                    break;
                case 0x04://rX确认设置目标
                    SharedPrefereceUtil.save(spf, "FLAG_TARGET_CHANGE", false);
                    if (isSyncing) {
                        deal0X04RespData();
                    }
                    break;
                case 0x07://rX确认绑定
                    deal0X07RespData(data);
                    break;
                case 0x08://rX确认活动提醒
                    SharedPrefereceUtil.save(spf, "FLAG_REMIND_ACT_CHANGE", false);
                    if (isSyncing) {
                        do0x09_switchRemindLost();
                    }
                    break;
                case 0x09://rX确认防丢提醒
                    SharedPrefereceUtil.save(spf, "FLAG_REMIND_LOST", false);
                    if (isSyncing) {
                        do0X13_startSyncSport();
                    }
                    break;
                case 0x0A://rX设备信息
                    sendProgressBroadcast(10);
                    deal0X0ARespData(data);
                    // Status 2 means sleeping, as stored by deal0X0ARespData. A background sync
                    // then stops after device info, and a single ACTION_SLEEP_MODE is broadcast 1
                    // s later; a manual sync continues.
                    if (isSyncing && !isHandOperation && spf.getInt("DEVICE_STATUS", 1) == 2) {
                        Log.i(TAG, "isSynciing = " + isSyncing + " -----isHand = " + isHandOperation);
                        Log.v(TAG, "睡眠状态，取消后台自动同步命令");
                        mHandler.removeCallbacks(sleepNoticeRunnable);
                        mHandler.postDelayed(sleepNoticeRunnable, 1000);
                        stopSync();
                    } else {
                        do0X01_setTime();
                    }
                    break;
                case 0x13://rX 同步步数数据
                    deal0X13RespData(data);
                    break;
                case 0x14://rX 同步步数数据续包
                    deal0X14RespData(data);
                    break;
                case 0x15://rX 运动数据同步结束
                    judgeSportSync(true);
                    break;
                case 0x16://rX 同步睡眠数据
                    // The segment offset is reset at the start of each night's summary, so
                    // deal0X17RespData offsets count from that night's start.
                    start_time_offset = 0;
                    deal0X16RespData(data);
                    break;
                case 0x17://rX 同步睡眠扩展数据
                    deal0X17RespData(data);
                    break;
                case 0x18:
                    // While syncing, the end-of-sleep reply requests the next night. The loop ends
                    // when a 0x16 reply reports no detail packets and stopSync clears isSyncing.
                    if (isSyncing) {
                        sendCommand(CMD_START_SLEEP_DATA);
                    }
                    break;
                case 0x0E://rX 设备功能
                    // Bytes 3 to 5 hold the function bitmasks that the alarm, reminder and call
                    // code test later.
                    SharedPrefereceUtil.save(spf, "DEVICE_FUNCTION_MAIN", data[3]);
                    SharedPrefereceUtil.save(spf, "DEVICE_FUNCTION_NOTIFY1", data[4]);
                    SharedPrefereceUtil.save(spf, "DEVICE_FUNCTION_NOTIFY2", data[5]);
                    sendBroadcast(new Intent("com.ks.wristband.ACTION_GET_FUNCTION_SUC"));
                    break;
            }
        }
    };


    /**
     * 蓝牙连接超时不会调用 onConnectionStateChange
     */
    private Runnable mGattCallbackFiledTask = new Runnable() {
        @Override
        public void run() {
            if (mConnectionState != STATE_CONNECTED) {
                startDiscovery(UARTService.this);
            }
        }
    };

    /**
     * 通知设备处于睡眠模式
     */
    private Runnable sleepNoticeRunnable = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("com.ks.wristband.ACTION_SLEEP_MODE"));
        }
    };

    /**
     * 连接超时后启动经典蓝牙发现，发现结束后重新进行 BLE 扫描
     *
     * @param context
     */
    public void startDiscovery(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        Log.e(TAG, "startDiscovery...");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mDiscoveryReceiver, filter);
        // The receiver is called directly with a FINISHED intent, so the same unregister-and-scan
        // path runs.
        if (!mBluetoothAdapter.startDiscovery()) { // not started (Bluetooth off): no finished broadcast comes
            mDiscoveryReceiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /**
     * Only the FINISHED action is acted on. STARTED and FOUND are registered but ignored.
     */
    private BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                context.unregisterReceiver(mDiscoveryReceiver);
                Log.e(TAG, "discovery finished , startLeScan...");
                scanBle();
            }
        }
    };


    private BroadcastReceiver mReceiver = new MyBroadcastReceiver();

    /**
     * Frames are written to RX_CHAR_UUID and replies are notified on TX_CHAR_UUID, both in
     * RX_SERVICE_UUID. Notifications are switched through the CCCD descriptor of TX_CHAR_UUID.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("00000a60-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID = UUID.fromString("00000a66-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("00000a67-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 已提交的同步进度
    private int progress;
    //多组闹钟的最大组数
    private static final int MAX_CLOCK_ID = 5;

    /**
     * Every frame is 16 bytes: two fixed header bytes, the command code in byte 2, then
     * parameters. The arrays are public, static and filled in place before each send, so they keep
     * the last values written.
     */
    public static final byte[] CMD_SET_TIME = new byte[]{
            (byte) 0xA6, 0x27, 0x01//命令
            , (byte) 0xDE,// year低位
            7,//year 高位
            9,// 月
            9, //日
            9,// 时
            8, // 分
            10,// 秒
            5,// 星期
            5,
            5,
            5,
            5,
            5};
    public static final byte[] CMD_SET_USER_INFO = new byte[]{(byte) 0xA6, 0x27, 0x02
            , 0,// 体重
            0,//体重
            0,// 身高
            0,// 性别
            0,// 年份
            0,//年份
            0,// 月
            0, //日
            0,//步距
            0, //长度单位
            0,
            0,
            0
    };
    public static final byte[] CMD_SET_CLOCK = new byte[]{(byte) 0xA6, 0x27, 0x03
            , 0,//id
            0,// 时
            0,// 分
            0,// 自定义闹钟时间设置
            0, // 自定义类型
            0, //是否智能闹钟
            0,
            0,
            0,
            0,
            0,
            0,
            0};

    public static final byte[] CMD_SET_TARGET = new byte[]{
            (byte) 0xA6, 0x27, 0x04//命令
            , 0,// 步数1
            0,//步数2
            0,// 步数3
            0,// 步数4
            0,// 睡眠
            0,//睡眠
            0,
            0,
            0,
            0,
            0,
            0,
            0};
    /**
     * Bind and unbind differ only in byte 3. Both are answered by a 0x07 reply.
     */
    public static final byte[] CMD_BIND_DEVICE = new byte[]{
            (byte) 0xA6, 0x27, 0x07, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};//命令:绑定
    public static final byte[] CMD_UNBIND_DEVICE = new byte[]{
            (byte) 0xA6, 0x27, 0x07, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};//命令:解绑
    public static final byte[] CMD_GET_DEVICE_INFO = new byte[]{(byte) 0xA6, 0x27, 0x0A//命令:同步电量、步数
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_GET_DEVICE_TIME = new byte[]{(byte) 0xA6, 0x27, 0x0B//命令:获取设备时间
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_START_SPORT_DATA = new byte[]{(byte) 0xA6, 0x27, 0x13, 0, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};//蓝牙命令：启动同步步数数据
    public static final byte[] CMD_GET_SPORT_DATA = new byte[]{(byte) 0xA6, 0x27, 0x14//命令：查询步数数据续包
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_STOP_SPORT_DATA = new byte[]{(byte) 0xA6, 0x27, 0x15, 0, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};//蓝牙命令：结束同步步数数据

    public static final byte[] CMD_START_SLEEP_DATA = new byte[]{(byte) 0xA6, 0x27//蓝牙命令：启动同步睡眠数据
            , 0x16, 0, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_GET_SLEEP_DATA = new byte[]{(byte) 0xA6, 0x27//蓝牙命令：查询睡眠数据
            , 0x17, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_STOP_SLEEP_DATA = new byte[]{(byte) 0xA6, 0x27//蓝牙命令：结束同步睡眠数据
            , 0x18, 0, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Start and stop frames for the call reminder. sendCommand identifies them by array identity,
     * so they are the only frames sent while calling is true.
     */
    public static final byte[] CMD_SET_PHONE_NOTICE = new byte[]{(byte) 0xA6, 0x27//来电提醒
            , 0x20, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_CLEAR_PHONE_NOTICE = new byte[]{(byte) 0xA6, 0x27//停止来电提醒
            , 0x21, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_RESET_DEVICE = new byte[]{(byte) 0xA6, 0x27//重启设备
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The onCharacteristicWrite callback compares byte 2 of this frame with each written frame to
     * detect the switch to OTA mode.
     */
    public static final byte[] CMD_OTA_MODE = new byte[]{(byte) 0xA6, 0x27//固件升级
            , 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_REMIND_LOST = new byte[]{(byte) 0xA6, 0x27//防丢提醒
            , 0x09, 1, 70, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_REMIND_ACT = new byte[]{(byte) 0xA6, 0x27//活动提醒
            , 0x08, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_DEVICE_FUNCTION = new byte[]{(byte) 0xA6, 0x27//获取设备功能
            , 0x0E, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] CMD_BYTE_OTA = new byte[]{111, 116, 65, 48};


    // 发送数据的方法
    private synchronized void writeRXCharacteristic(byte[] value) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "未连接，无法下发");
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.e(TAG, "搜索不到主服务");
            close();
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            Log.e(TAG, "搜索不到RX");
            close();
            startBLEScanTimer(true);//开启定时扫描
            return;
        }
        RxChar.setValue(value);
        Log.w(TAG, "setValue = " + RxChar.setValue(value) + "-----getvalue = " + Arrays.toString(RxChar.getValue()) + "---target = " + Arrays.toString(value));
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
        Log.i(TAG, "下发状态：" + status);
    }

    // 使能接收的方法
    private void enableTXNotification(boolean enable) {
        if (mBluetoothGatt == null) {
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            close();
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            close();
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(TxChar, enable);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
        Log.i(TAG, "通道准备完成  enable = " + enable);
    }

//    *********************************************** 以上是蓝牙连接或断开的一些处理  以下是数据同步的操作  **********************************************************
// **********************************************************************************************************************************************************

    private boolean isSyncing = false;//同步锁


    /**
     * 同步运动、睡眠数据
     */
    private void sync() {
        Log.v(TAG, "开始同步");
        if (isSyncing) {
            Log.v(TAG, "正在同步");
            Intent intent = new Intent("com.ks.wristband.ACTION_SYNCING");
            intent.putExtra("progress", progress);
            sendBroadcast(intent);

        } else {
            sendBroadcast(new Intent("com.ks.wristband.ACTION_SYNCING"));
            isSyncing = true;
            do0X0A_getDeviceInfo();
        }
    }

    /**
     * 获取设备信息0x0A
     */
    private void do0X0A_getDeviceInfo() {
        sendCommand(CMD_GET_DEVICE_INFO);
    }

    /**
     * 设置时间0x01
     */
    private void do0X01_setTime() {
        if (isSyncing) {
            SharedPrefereceUtil.save(spf, "DEVICE_SYNC_DATE", sdf2.format(new Date()));
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Calendar counts Sunday as 1 to Saturday as 7. Subtracting 2 and wrapping gives Monday 0
        // to Sunday 6; Sunday becomes -1 + 7 = 6.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (week < 0) {
            week += 7;
        }
        // Splits the year into two bytes through its hex text. A value of 2000 is "7d0", so the
        // low byte is 0xD0 (208) and the high byte is 7.
        String yearHex = Integer.toHexString(year);
        int yearL = Integer.parseInt(yearHex.substring(yearHex.length() - 2), 16);
        int yearH = Integer.parseInt(yearHex.substring(0, yearHex.length() - 2), 16);
        Log.v(TAG, "设置时间 " + year + "-" + month + "-" + day + " " + hour + ":" + minute + "：" + second + " week:" + week);
        CMD_SET_TIME[3] = (byte) yearL;
        CMD_SET_TIME[4] = (byte) yearH;
        CMD_SET_TIME[5] = (byte) month;
        CMD_SET_TIME[6] = (byte) day;
        CMD_SET_TIME[7] = (byte) hour;
        CMD_SET_TIME[8] = (byte) minute;
        CMD_SET_TIME[9] = (byte) second;
        CMD_SET_TIME[10] = (byte) week;
        sendCommand(CMD_SET_TIME);
    }

    /**
     * 设置用户信息0x02
     */
    private void do0X02_setUserInfo() {
        Log.v(TAG, "用户信息");
        boolean userInfoChange = spf.getBoolean("FLAG_USERINFO_CHANGE", true);
        if (!userInfoChange) {
            Log.v(TAG, "用户信息未修改，执行下一个命令");
            sendProgressBroadcast(30);
            if (isSyncing) {
                do0X03_setClock(null);
            }
        } else {
            String unit = spf.getString("USER_WEIGHT_UNIT", Env.WeightUnit.KG.toCode());
            int weight = spf.getInt("USER_WEIGHT", Constant.USER_DEFAULT_WEIGHT);
            if (Env.WeightUnit.LB.toCode().equals(unit)) {
                // Weight is sent in tenths of a kilogram. A value stored in pounds is first
                // converted by CaloriaUtil.lb2KG.
                weight = (int) (CaloriaUtil.lb2KG(weight) * 10.0);
            } else {
                weight *= 10;
            }
            int height = spf.getInt("USER_HEIGHT", Constant.USER_DEFAULT_HEIGHT);
            int gender = spf.getInt("USER_GENDER", Constant.USER_DEFAULT_GENDER);
            int step_size = spf.getInt("USER_STEP_SIZE", Constant.USER_DEFAULT_STEP_SIZE);
            // The stored length unit code is reduced by one before it is placed in byte 12.
            int length_unit = Integer.parseInt(spf.getString("USER_LENGTH_UNIT", Env.LengthUnit.METRIC.toCode())) - 1;
            String USER_BIRTHDAY = spf.getString("USER_BIRTHDAY", "1990/06/18");
            Log.v(TAG, "重量:" + weight + " 身高:" + height + " 性别:" + gender + " 步距:" + step_size + " 长度单位：" + length_unit + " 生日：" + USER_BIRTHDAY);
            // The birthday must be stored as "yyyy/MM/dd"; its year is split into bytes like the
            // clock year.
            String[] nums = USER_BIRTHDAY.split("\\/");
            int year = Integer.parseInt(nums[0]);
            int month = Integer.parseInt(nums[1]);
            int day = Integer.parseInt(nums[2]);
            String yearHex = Integer.toHexString(year);
            int yearL = Integer.parseInt(yearHex.substring(yearHex.length() - 2), 16);
            int yearH = Integer.parseInt(yearHex.substring(0, yearHex.length() - 2), 16);
            // Weight is split the same way: 65 kg gives 650 = "28a", so the low byte is 0x8A (138)
            // and the high byte is 2.
            String weightHex = Integer.toHexString(weight);
            int weightL = Integer.parseInt(weightHex.substring(weightHex.length() - 2), 16);
            int weightH = Integer.parseInt(weightHex.substring(0, weightHex.length() - 2), 16);

            CMD_SET_USER_INFO[3] = (byte) weightL;
            CMD_SET_USER_INFO[4] = (byte) weightH;
            CMD_SET_USER_INFO[5] = (byte) height;
            CMD_SET_USER_INFO[6] = (byte) gender;
            CMD_SET_USER_INFO[7] = (byte) yearL;
            CMD_SET_USER_INFO[8] = (byte) yearH;
            CMD_SET_USER_INFO[9] = (byte) month;
            CMD_SET_USER_INFO[10] = (byte) day;
            CMD_SET_USER_INFO[11] = (byte) step_size;
            CMD_SET_USER_INFO[12] = (byte) length_unit;
            sendCommand(CMD_SET_USER_INFO);
        }
    }

    /**
     * sdf gives the yyyyMMdd sync date kept with sport and sleep records; sdf2 formats
     * DEVICE_SYNC_DATE.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    private static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);


    /**
     * State of the multi-alarm loop. clock_id is the 1-based position in clocks, and clockCount
     * counts the alarms sent so far. deal0x03RespData resets all three once the loop ends.
     */
    private ArrayList<Clock> clocks;// 从数据库查出的闹钟数据
    private boolean once_clock;// 是否为单组闹钟
    private int clock_id = 1;// 闹钟id
    private int clockCount = 1;// 已下发的闹钟组数

    /**
     * 设置闹钟0x03
     *
     * @param clock 闹钟数据
     */
    private void do0X03_setClock(Clock clock) {
        int func = spf.getInt("DEVICE_FUNCTION_NOTIFY1", Constant.DEVICE_FUNCTION_NOTIFY1_DEFAULT);
        if (spf.getBoolean("FLAG_CLOCK_CHANGE", true) && (func & 0x0C) != 0) {
            if ((func & 0x08) == 0x08) {
                Log.v(TAG, "支持多组闹钟");
                if (clock != null) {
                    once_clock = true;
                } else {
                    once_clock = false;
                    if (clocks == null) {
                        clocks = ClockDao.getInstance().selectAll();
                    }
                    // The stored list is loaded once per loop and read at clock_id - 1, so the
                    // list must hold at least as many entries as the alarms requested.
                    clock = clocks.get(clock_id - 1);
                }
                CMD_SET_CLOCK[3] = (byte) clock.getClockId();
                int[] time = clock.getHourAndMin();
                // The alarm keeps a 12-hour time plus an AM flag; Tools.hour12to24 turns it into
                // the hour byte.
                CMD_SET_CLOCK[4] = (byte) Tools.hour12to24(time[0], clock.isAm());
                CMD_SET_CLOCK[5] = (byte) time[1];

                // Byte 6 carries the repeat pattern from Clock.getCycle. Byte 7 is always 0 and
                // byte 8 is 1 for a smart alarm.
                CMD_SET_CLOCK[6] = clock.getCycle();
                CMD_SET_CLOCK[7] = 0;
                CMD_SET_CLOCK[8] = (byte) (clock.isSmart() ? 1 : 0);
                Log.v(TAG, "id = " + clock_id + "clock > " + clock.toString());
                sendCommand(CMD_SET_CLOCK);
            } else if ((func & 0x04) == 0x04) {
                Log.v(TAG, "支持单组闹钟");
                once_clock = true;
                int id = 1;
                int hour = spf.getInt("DEVICE_CLOCK_HOUR", Constant.DEVICE_CLOCK_DEFAULT_HOUR);
                int minute = spf.getInt("DEVICE_CLOCK_MINUTE", Constant.DEVICE_CLOCK_DEFAULT_MINUTE);
                int repeat = spf.getInt("DEVICE_CLOCK_DATA", 0);
                Log.v(TAG, "闹钟 " + hour + "：" + minute);
                Log.v(TAG, "repeat:" + Integer.toBinaryString(repeat));
                CMD_SET_CLOCK[3] = (byte) id;
                CMD_SET_CLOCK[4] = (byte) hour;
                CMD_SET_CLOCK[5] = (byte) minute;
                CMD_SET_CLOCK[6] = (byte) repeat;
                sendCommand(CMD_SET_CLOCK);
            }
        } else {
            Log.v(TAG, "闹钟信息未修改 , 或者不支持闹钟功能 ，执行下一个命令");
            sendProgressBroadcast(40);
            if (isSyncing) {
                do0X04_setTarget();
            }
        }

    }

    /**
     * 设置目标0x04
     */
    private void do0X04_setTarget() {
        boolean targetChange = spf.getBoolean("FLAG_TARGET_CHANGE", true);
        if (!targetChange && isSyncing) {
            Log.v(TAG, "目标信息未修改，执行下一个命令");
            deal0X04RespData();
        } else {
            int RUN_TARGET = spf.getInt("USER_RUN_TARGET", Constant.USER_DEFAULT_RUN_TARGET);
            int SLEEP_TARGET = spf.getInt("USER_SLEEP_TARGET", Constant.USER_DEFAULT_SLEEP_TARGET);
            Log.v(TAG, "设置目标 运动:" + RUN_TARGET + ", 睡眠:" + SLEEP_TARGET);

            // The step goal is split through its hex text: 10000 is "2710", so byte 3 is 0x10 and
            // byte 4 is 0x27.
            String runTargetHex = Integer.toHexString(RUN_TARGET);
            int stepL0 = 0, stepL1 = 0, stepH0 = 0, stepH1 = 0;
            if (runTargetHex.length() > 0) {
                stepL0 = Integer.parseInt(runTargetHex.substring(runTargetHex.length() - 2), 16);
            }
            if (runTargetHex.length() > 2) {
                stepL1 = Integer.parseInt(runTargetHex.substring(0, runTargetHex.length() - 2), 16);
            }

            int sleepL = 0, sleepH = 0;
            String sleepTargetHex = Integer.toHexString(SLEEP_TARGET);
            if (sleepTargetHex.length() > 0) {
                sleepL = Integer.parseInt(sleepTargetHex.substring(sleepTargetHex.length() - 2), 16);
            }
            if (sleepTargetHex.length() > 2) {
                sleepH = Integer.parseInt(sleepTargetHex.substring(0, sleepTargetHex.length() - 2), 16);
            }

            // Only bytes 3 and 4 carry the step goal; bytes 5 and 6 are always 0. The sleep goal
            // goes into bytes 7 and 8 the same way.
            CMD_SET_TARGET[3] = (byte) stepL0;
            CMD_SET_TARGET[4] = (byte) stepL1;
            CMD_SET_TARGET[5] = (byte) stepH0;
            CMD_SET_TARGET[6] = (byte) stepH1;

            CMD_SET_TARGET[7] = (byte) sleepL;
            CMD_SET_TARGET[8] = (byte) sleepH;
            sendCommand(CMD_SET_TARGET);
        }
    }

    /**
     * 久坐提醒
     */
    private void do0x08_remindAct() {
        int func = spf.getInt("DEVICE_FUNCTION_NOTIFY1", Constant.DEVICE_FUNCTION_NOTIFY1_DEFAULT);
        if (spf.getBoolean("FLAG_REMIND_ACT_CHANGE", true) && (func & 0x02) != 0) {
            int interval = spf.getInt("DEVICE_REMIND_ACT_INTERVAL", Constant.DEVICE_REMIND_ACT_INTERVAL_DEFAULT);
            int repeat = spf.getInt("DEVICE_REMIND_ACT_INTERVAL_CYC", Constant.DEVICE_REMIND_ACT_INTERVAL_CYC_DEFAULT);
            int start_h = spf.getInt("DEVICE_REMIND_ACT_START_HOUR", Constant.DEVICE_REMIND_ACT_START_HOUR_DEFAULT);
            int start_min = spf.getInt("DEVICE_REMIND_ACT_START_MIN", Constant.DEVICE_REMIND_ACT_START_MIN_DEFAULT);
            int end_h = spf.getInt("DEVICE_REMIND_ACT_END_HOUR", Constant.DEVICE_REMIND_ACT_END_HOUR_DEFAULT);
            int end_min = spf.getInt("DEVICE_REMIND_ACT_END_MIN", Constant.DEVICE_REMIND_ACT_END_MIN_DEFAULT);
            // Interval is little-endian: 300 gives 0x2C in byte 3 and 0x01 in byte 4. Repeat,
            // start time and end time take one byte each.
            CMD_REMIND_ACT[3] = (byte) (interval & 0xFF);//周期低
            CMD_REMIND_ACT[4] = (byte) ((interval >> 8) & 0xFF);//周期高
            CMD_REMIND_ACT[5] = (byte) repeat;
            CMD_REMIND_ACT[6] = (byte) start_h;
            CMD_REMIND_ACT[7] = (byte) start_min;
            CMD_REMIND_ACT[8] = (byte) end_h;
            CMD_REMIND_ACT[9] = (byte) end_min;
            sendCommand(CMD_REMIND_ACT);
        } else {
            Log.v(TAG, "活动提醒信息未修改 , 或者不支持久坐提醒，执行下一个命令");
            if (isSyncing) {
                do0x09_switchRemindLost();
            }
        }
    }

    /**
     * 防丢提醒
     */
    private void do0x09_switchRemindLost() {
        int func = spf.getInt("DEVICE_FUNCTION_NOTIFY1", Constant.DEVICE_FUNCTION_NOTIFY1_DEFAULT);
        if (spf.getBoolean("FLAG_REMIND_LOST", true) && (func & 0x01) != 0) {
            CMD_REMIND_LOST[3] = (byte) (spf.getBoolean("DEVICE_REMIND_LOST", false) ? 1 : 0);
            sendCommand(CMD_REMIND_LOST);
        } else {
            Log.v(TAG, "防丢信息未修改，或者不支持防丢提醒 ， 执行下一个命令");
            if (isSyncing) {
                do0X13_startSyncSport();
            }
        }
    }

    /**
     * 同步运动数据0x13
     */
    private void do0X13_startSyncSport() {
        sendCommand(CMD_START_SPORT_DATA);
    }

    /**
     * 结束同步运动数据0x15
     */
    private void do0X15_stopSyncSport() {
        sendCommand(CMD_STOP_SPORT_DATA);
    }

    /**
     * 同步睡眠数据0x16
     */
    private void do0X16_startSyncSleep() {
        sendCommand(CMD_START_SLEEP_DATA);
    }

    /**
     * @param data 0x03 Response Data
     */
    private void deal0x03RespData(byte[] data) {
        if (!once_clock && data[3] < MAX_CLOCK_ID && clockCount < MAX_CLOCK_ID) {
            clock_id = data[3] + 1;
            clockCount++;
            do0X03_setClock(null);
        } else {
            clockCount = 1;
            clock_id = 1;
            clocks = null;
            sendProgressBroadcast(40);
            SharedPrefereceUtil.save(spf, "FLAG_CLOCK_CHANGE", false);
            if (isSyncing) {
                do0X04_setTarget();
            }
        }
    }

    /**
     * 目标信息 0x04
     */
    private void deal0X04RespData() {
        sendProgressBroadcast(50);
        do0x08_remindAct();
    }

    /**
     * 绑定结果0x07
     *
     * @param data
     */
    private void deal0X07RespData(byte[] data) {
        unbind_address = null;
        int result = data[3];
        Log.i(TAG, "绑定结果：" + result);
        Intent intent = new Intent("com.ks.wristband.ACTION_BIND_RESULT");
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    /**
     * 0A正式拆包
     *
     * @param data 0A Response Data
     */
    private void deal0X0ARespData(byte[] data) {

        String[] hexStr = ByteDataConvertUtil.bytesToHexStrings(data);
        int energy = Integer.parseInt(hexStr[3], 16);// 电量
        int version = Integer.parseInt(hexStr[4], 16);// 版本号

        // 4字节步数
        int steps = Integer.parseInt(hexStr[8] + hexStr[7] + hexStr[6] + hexStr[5], 16);

        int duration = Integer.parseInt(hexStr[10] + hexStr[9], 16);// 持续时长
        int status = Integer.parseInt(hexStr[11], 16);// 设备状态：02:睡眠
        int deviceId = Integer.parseInt(hexStr[13] + hexStr[12], 16);// 设备id

        int pair = Integer.parseInt(hexStr[14], 16);   //配对信息
        Log.v(TAG, "电量：" + energy);
        Log.v(TAG, "版本：" + version);
        Log.v(TAG, "步数：" + steps);
        Log.v(TAG, "运动时间：" + duration);
        Log.v(TAG, "设备状态：" + status);
        Log.v(TAG, "设备id：" + deviceId);
        Log.v(TAG, "设备id：" + pair);
        SharedPrefereceUtil.save(spf, "DEVICE_STATUS", status);
        SharedPrefereceUtil.save(spf, "DEVICE_ID", deviceId);
        SharedPrefereceUtil.save(spf, "DEVICE_VERSION", version);
        SharedPrefereceUtil.save(spf, "DEVICE_PAIR", pair);
        Intent mIntent = new Intent("com.ks.wristband.ACTION_RECEIVE_DEVICE_INFO");
        mIntent.putExtra("energy", energy);
        mIntent.putExtra("version", version);
        mIntent.putExtra("steps", steps);
        mIntent.putExtra("duration", duration);
        mIntent.putExtra("deviceId", deviceId);
        sendBroadcast(mIntent);
    }

    /**
     * State of the current sport day: runDataTotal continuation packets and runDataLeftDays days
     * still on the device, both from the 0x13 reply.
     */
    private int runDataTotal;// 运动数据总包数
    private SportData sportData; // 运动数据
    private int runDataLeftDays;// 数据剩余天数

    /**
     * 0x13正式拆包
     *
     * @param data 0x13 Response Data
     */
    private void deal0X13RespData(byte[] data) {

        String[] hexStr = ByteDataConvertUtil.bytesToHexStrings(data);
        int year = Integer.parseInt(hexStr[4] + hexStr[3], 16);// 年
        int month = Integer.parseInt(hexStr[5], 16);// 月
        int day = Integer.parseInt(hexStr[6], 16);// 日
        int step = Integer.parseInt(hexStr[10] + hexStr[9] + hexStr[8] + hexStr[7], 16);// 步数
        int duration = Integer.parseInt(hexStr[12] + hexStr[11], 16);// 持续时长
        runDataTotal = Integer.parseInt(hexStr[14] + hexStr[13], 16);// 数据总包数
        runDataLeftDays = Integer.parseInt(hexStr[15], 16);// 数据剩余天数

        Log.v(TAG, "日期：" + year + "-" + month + "-" + day);
        Log.v(TAG, "步数：" + step);
        Log.v(TAG, "持续时间：" + duration);
        Log.v(TAG, "总包数：" + runDataTotal);
        Log.v(TAG, "总天数：" + runDataLeftDays);
        sb.append("步数:" + year + "-" + month + "-" + day + " 步数 : " + step + " 时长 : " + duration + "\r\n");
        sportData = new SportData();
        sportData.setTotalStep(step);
        sportData.setSportDate(String.valueOf(year) + String.format("%02d", month) + String.format("%02d", day));
        sportData.setTarget(spf.getInt("USER_RUN_TARGET", Constant.USER_DEFAULT_RUN_TARGET));
        sportData.setDuration(duration);
        sportData.setSyncDate(sdf.format(new Date()));
        sportData.setCaloria((int) CaloriaUtil.calcCaloria(spf, step));
        sportData.setDistance(String.format("%.2f", DistanceUtil.calcDistance(spf, step)));
        sportData.setRemark("");
        // With packets and a valid date, packet 1 is requested. A valid date without packets goes
        // to judgeSportSync(false), and a zero date means no data, so sport sync ends with 0x15.
        if (runDataTotal > 0 && 0 != year && 0 != month && 0 != day) {
            CMD_GET_SPORT_DATA[3] = 1;  //从第一包开始请求续包
            Log.e(TAG, "serial 已经还原为1  ------ CMD_GET_SPORT_DATA[3] = " + CMD_GET_SPORT_DATA[3]);
            sendCommand(CMD_GET_SPORT_DATA);
        } else {
            if (0 != year && 0 != month && 0 != day) {  //正常响应
                judgeSportSync(false);
            } else {  //没有这组数据
                do0X15_stopSyncSport();
            }
        }
    }

    /**
     * 0x14正式拆包
     *
     * @param data 0x14 Response Data
     */
    private void deal0X14RespData(byte[] data) {

        String[] hexStr = ByteDataConvertUtil.bytesToHexStrings(data);
        int len = Integer.parseInt(hexStr[3], 16);// 有效数据长度
        int serial = Integer.parseInt(hexStr[5] + hexStr[4], 16);// 数据序号
        int[] runDatas = new int[5];
        for (int i = 0; i < runDatas.length; i++) {
            runDatas[i] = Integer.parseInt(hexStr[7 + i * 2] + hexStr[6 + i * 2], 16);// 五个运动数据
        }

        // Serial 3 fills indices 10 to 14.
        int offset = (serial - 1) * 5;
        sportData.putData(offset + 0, runDatas[0]);
        sportData.putData(offset + 1, runDatas[1]);
        sportData.putData(offset + 2, runDatas[2]);
        sportData.putData(offset + 3, runDatas[3]);
        sportData.putData(offset + 4, runDatas[4]);
        Log.v(TAG, "有效长度：" + len);
        Log.v(TAG, "数据序号：" + serial);
        Log.v(TAG, "数据：" + runDatas[0] + "-" + runDatas[1] + "-" + runDatas[2] + "-" + runDatas[3] + "-" + runDatas[4]);
        Log.v(TAG, "数据总包数：" + runDataTotal);
        // Packets are requested until no slot holds -1. Then the day is saved and sport sync is
        // ended, and its 0x15 reply decides whether another day follows.
        byte newSerial = isSportDataFill();
        if (newSerial == -1) {
            SportDataDao.getInstance().insert(sportData);
            sendCommand(CMD_STOP_SPORT_DATA);
        } else {
            CMD_GET_SPORT_DATA[3] = newSerial;
            sendCommand(CMD_GET_SPORT_DATA);
        }
    }

    // 返回第一个未填充数据所在的包序号，全部填充时返回 -1
    private byte isSportDataFill() {
        int size = sportData.getDatas().length;
        byte newSerial = -1;
        for (int i = 0; i < size; i++) {
            if (sportData.getDatas()[i] == -1) {
                newSerial = (byte) (i / 5 + 1);
                break;
            }
        }
        return newSerial;
    }

    /**
     * With more than one day left, the next day is started. Otherwise a 0x15 reply (isReponse
     * true) starts sleep sync, and a 0x13 reply without packets first sends 0x15.
     */
    private void judgeSportSync(boolean isReponse) {
        if (runDataLeftDays > 1) {
            Log.v(TAG, "开始同步下一天运动数据");
            // Integer division: 5 days left gives 50 + 5 = 55, and 2 days gives 50 + 12 = 62.
            sendProgressBroadcast(50 + 25 / runDataLeftDays);
            sendCommand(CMD_START_SPORT_DATA);
        } else {
            if (isReponse) {
                do0X16_startSyncSleep();
            } else {
                do0X15_stopSyncSport();
            }
        }
    }

    /**
     * Night being assembled from its 0x16 summary and 0x17 detail packets. sleepDataTotal is the
     * number of detail packets.
     */
    private SleepData sleepData; // 睡眠数据
    private int sleepDataTotal; // 睡眠详细数据总包数

    /**
     * 0x16正式拆包
     *
     * @param data 0x16 Response Data
     */
    private void deal0X16RespData(byte[] data) {
        String[] hexStr = ByteDataConvertUtil.bytesToHexStrings(data);
        int year = Integer.parseInt(hexStr[4] + hexStr[3], 16);// 年
        int month = Integer.parseInt(hexStr[5], 16);// 月
        int day = Integer.parseInt(hexStr[6], 16);// 日
        int endHour = Integer.parseInt(hexStr[7], 16);// 睡眠结束时
        int endMin = Integer.parseInt(hexStr[8], 16);// 睡眠结束分
        int duration = Integer.parseInt(hexStr[10] + hexStr[9], 16);// 持续时常
        int asleep = Integer.parseInt(hexStr[12] + hexStr[11], 16);// 总入睡时长
        int weakeCount = Integer.parseInt(hexStr[13], 16);// 醒来次数
        sleepDataTotal = Integer.parseInt(hexStr[15] + hexStr[14], 16);// 数据总包数
        Log.v(TAG, "日期：" + year + "-" + month + "-" + day);
        Log.v(TAG, "结束时间：" + endHour + ":" + endMin);
        Log.v(TAG, "持续时间：" + duration + "分钟");
        Log.v(TAG, "总入睡时间：" + asleep + "分钟");
        Log.v(TAG, "醒来次数：" + weakeCount);
        Log.v(TAG, "总包数：" + sleepDataTotal);
        sb.append("睡眠:" + year + "-" + month + "-" + day + " 结束 : " + endHour + ":" + endMin + " duration : " + duration
                + " asleep : " + asleep + " weakeCount : " + weakeCount + "\r\n");
        if (sleepDataTotal > 0) { //有详细数据包，开始请求
            sleepData = new SleepData();
            sleepData.setSleepDate(String.valueOf(year) + String.format("%02d", month) + String.format("%02d", day));
            sleepData.setSyncDate(sdf.format(new Date()));
            sleepData.setEndHour(endHour);
            sleepData.setEndMin(endMin);
            // Start time is the end time minus the duration on today's calendar; only hour and
            // minute are kept. End 07:30 with duration 480 gives 23:30.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, endHour);
            calendar.set(Calendar.MINUTE, endMin);
            calendar.add(Calendar.MINUTE, -duration);
            sleepData.setStartHour(calendar.get(Calendar.HOUR_OF_DAY));
            sleepData.setStartMin(calendar.get(Calendar.MINUTE));
            sleepData.setAwakeCount(weakeCount);
            sleepData.setTotalTime(duration);
            CMD_GET_SLEEP_DATA[3] = 1;
            sendCommand(CMD_GET_SLEEP_DATA);
        } else {

            // With no detail packets the sync ends here. stopSync runs before the stop frame, so
            // the 0x18 reply sees isSyncing false and does not ask for another night.
            Log.v(TAG, "睡眠数据同步结束，解锁");
            stopSync();
            sendCommand(CMD_STOP_SLEEP_DATA);
        }
    }

    /**
     * Progress 100 is broadcast before isSyncing is cleared, because sendProgressBroadcast only
     * broadcasts while it is set.
     */
    private void stopSync() {
        UartLogUtil.record(sb.toString());
        sb = new StringBuffer();
        sendProgressBroadcast(100);
        isHandOperation = false;
        isSyncing = false;
    }

    /**
     * Minutes from the night's start to the next segment. It is carried across all detail packets
     * of one night.
     */
    int start_time_offset = 0;// 睡眠分段的起始偏移

    /**
     * 睡眠详细数据 0x17
     *
     * @param data 0x17 Response Data
     */
    private void deal0X17RespData(byte[] data) {

        String[] hexStr = ByteDataConvertUtil.bytesToHexStrings(data);
        int len = Integer.parseInt(hexStr[3], 16);// 有效数据长度
        int serial = Integer.parseInt(hexStr[5] + hexStr[4], 16);// 数据序号
        List<SleepItem> items = new ArrayList<>();
        int j = 0;
        for (int i = 0; i < len / 2; i++, j++) {
            SleepItem item = new SleepItem();
            item.setSleepDate(sleepData.getSleepDate());
            item.setType(Integer.parseInt(hexStr[6 + i * 2], 16) & 0x0F);
            item.setDuration(Integer.parseInt(hexStr[6 + i * 2 + 1], 16));
            item.setOffset(start_time_offset);
            items.add(item);

            // Segments are laid end to end: durations 30, 45 and 20 give offsets 0, 30 and 75.
            start_time_offset += Integer.parseInt(hexStr[6 + i * 2 + 1], 16);
            // When packet 1 starts with a type 3 segment, its duration becomes the time taken to
            // fall asleep.
            if (i == 0 && j == 0 && serial == 1 && item.getType() == 3) {
                sleepData.setFallSleepTime(item.getDuration());
            }
        }
        Log.v(TAG, "睡眠数据：" + items);
        sleepData.addItems(items);

        //查询详细数据续包
        if (serial != sleepDataTotal) {//当前并非最后一包，序号增加
            CMD_GET_SLEEP_DATA[3] = (byte) (CMD_GET_SLEEP_DATA[3] + 1);
            sendCommand(CMD_GET_SLEEP_DATA);
        } else {//最后一包，开始计算和入库
            sleepData.calc();
            SleepDataDao.getInstance().insert(sleepData);
            sendCommand(CMD_STOP_SLEEP_DATA);
        }
    }

    /**
     * 发送指令，失败时重发
     */
    private void sendCommand(final byte[] cmd) {
        sendCommand(cmd, true);
    }

    /**
     * Shared by all commands and reset by each sendCommand, so only the newest command is counted.
     */
    private int retryCount = 0;
    private boolean calling;// 是否来电

    /**
     * 发送指令
     *
     * @param cmd       需要发送的指令
     * @param needRetry 是否需要重发此指令
     */
    private void sendCommand(final byte[] cmd, final boolean needRetry) {
        retryCount = 0;
        command = new Runnable() {
            @Override
            public void run() {
                retryCount++;
                if (mConnectionState != UARTService.STATE_DISCONNECTED && mGattCallback != null) {
                    // After four unanswered writes: an activity reminder during a sync skips ahead
                    // to sport data and clears both reminder flags; the function query falls back
                    // to default bits; anything else ends the sync.
                    if (retryCount >= 5) {
                        if (cmd[2] == CMD_REMIND_ACT[2] && isSyncing) {
                            do0X13_startSyncSport();
                            SharedPrefereceUtil.save(spf, "FLAG_REMIND_LOST", false);
                            SharedPrefereceUtil.save(spf, "FLAG_REMIND_ACT_CHANGE", false);
                        } else if (cmd[2] == CMD_DEVICE_FUNCTION[2]) {
                            SharedPrefereceUtil.save(spf, "DEVICE_FUNCTION_MAIN", Constant.DEVICE_FUNCTION_MAIN_DEFAULT);
                            SharedPrefereceUtil.save(spf, "DEVICE_FUNCTION_NOTIFY1", Constant.DEVICE_FUNCTION_NOTIFY1_DEFAULT);
                            SharedPrefereceUtil.save(spf, "DEVICE_FUNCTION_NOTIFY2", Constant.DEVICE_FUNCTION_NOTIFY2_DEFAULT);
                            sendBroadcast(new Intent("com.ks.wristband.ACTION_GET_FUNCTION_SUC"));
                        } else {
                            Log.v(TAG, "连接断开，取消命令");
                            stopSync();
                        }
                    } else if (calling && !(cmd == CMD_SET_PHONE_NOTICE || cmd == CMD_CLEAR_PHONE_NOTICE)) {
                        Log.v(TAG, "正在通话中，取消命令");
                    } else {
                        // The retry is posted before the write, so it still fires if the write or
                        // the reply fails. It re-posts whatever the command field holds at that
                        // time.
                        if (needRetry) {
                            Log.v(TAG, "重发" + retryCount);
                            mHandler.postDelayed(command, 1000);
                        }
                        writeRXCharacteristic(cmd);
                    }

                } else {
                    Log.v(TAG, "连接断开，取消命令");
                }
            }
        };
        mHandler.post(command);
    }

    /**
     * 同步进度广播
     *
     * @param progress 当前同步进度
     */
    private void sendProgressBroadcast(int progress) {
        if (isSyncing) {
            Log.v(TAG, "同步进度广播, 进度：" + progress);
            this.progress = progress;
            Intent intent = new Intent("com.ks.wristband.ACTION_PROGRESS_CHANGE");
            intent.putExtra("progress", progress);
            sendBroadcast(intent);
        } else {
            Log.v(TAG, "非同步状态, 进度：" + progress);
        }
    }

    //同步指令
    private Runnable command;

    /**
     * 转换为 16 进制文本
     */
    private String toHexString(byte[] data) {
        String string = "";
        for (byte b : data) {
            string += String.format("%02X", b & 0xff) + " ";
        }
        return string;
    }

    /**
     * 解析出 广播数据，本例只解析出设备的名字
     *
     * @param data
     */
    public String decodeDeviceName(byte[] data) {
        String local_name = null;
        int offset = 0;
        int lenght, fieldName;
        while (offset < data.length) {

            // The length includes the type byte. For 05 09 61 62 63 64 the name is the 4 bytes
            // after the type, and the next field starts 5 bytes further on.
            lenght = data[offset++];
            if (lenght == 0) {
                break;
            }

            fieldName = data[offset];
            if (fieldName == COMPLETE_LOCAL_NAME || fieldName == SHORTENED_LOCAL_NAME) {
                local_name = decodeLocalName(data, offset + 1, lenght - 1);
                break;
            }
            offset += lenght;
        }
        return local_name;
    }


    /**
     * 将 byte数组 转为 String
     *
     * @param data
     * @param start
     * @param length
     * @return
     */
    public String decodeLocalName(byte[] data, int start, int length) {
        try {
            return new String(data, start, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unable to convert the complete local name to UTF-8", e);
            return null;
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Error when reading complete local name", e);
            return null;
        }
    }
}
