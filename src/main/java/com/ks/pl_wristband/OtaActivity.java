/*
 * Drives a firmware upgrade of the bound wristband over Bluetooth DFU from one screen. checkFile
 * decides whether an upgrade is needed. If the .hex file is not on disk yet, it downloads it
 * through NetUtil. It then either asks for OTA mode via ACTION_OTA_MODE or, when needRescuse is
 * set, goes straight to ACTION_INTO_OTA. A single BroadcastReceiver routes download events, DFU
 * progress codes and the app's own broadcasts into startOTA, updateProgress and recovery. These
 * paths share the flags isUpgrading, isconn and ota_isok, and recovery is the one place that
 * resets isUpgrading, the 300 s timeout and the button look together.
 */
package com.ks.pl_wristband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ks.pl_wristband.common.NetUtil;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.common.StringUtil;
import com.ks.pl_wristband.common.Tools;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Back navigation is refused while isUpgrading is true, both through btn_back in onClick and
 * through the hardware back key in onKeyDown.
 */
@SuppressLint("ClickableViewAccessibility")
public class OtaActivity extends Activity implements View.OnClickListener {

    private SharedPreferences spf;
    /**
     * Target firmware version from the "latestVersion" extra, -1 when absent; it names the cached
     * file and is written to DEVICE_VERSION only when DFU reports completion (-6).
     */
    private int latestVersion;
    private TextView ota_current_version;
    private TextView ota_notice;
    private TextView ota_progress_notice;
    private ProgressBar bar;
    private Button btn_upgrade;
    /**
     * True from checkFile or startOTA until recovery or the 300 s cancelCMD timeout; while false,
     * DFU progress broadcasts are ignored and leaving the screen is allowed.
     */
    private boolean isUpgrading = false;
    /**
     * Set when DFU reports connecting (-1) and cleared on disconnecting (-5) or a DFU error;
     * startOTA does nothing while it is true, so a restart cannot start a second DFU run over a
     * live connection.
     */
    private boolean isconn = false;
    /**
     * Set only on completion (-6) and never cleared here, so any later startOTA, such as the
     * delayed restart after -5, just calls recovery instead of flashing again.
     */
    private boolean ota_isok = false;
    /**
     * From the "needRescuse" extra; when true, onCreate starts checkFile at once, and a ready file
     * goes straight to ACTION_INTO_OTA, bypassing the bound/connected check and ACTION_OTA_MODE in
     * sendOTACmd.
     */
    private boolean needRescuse = false;
    /**
     * Cached image in the app's files dir, named by device id and target version, e.g.
     * update_3_12.hex for DEVICE_ID 3 and version 12, so a file for another device or version is
     * never picked up.
     */
    private File file;
    /**
     * Total download size taken from ACTION_DOWNLOAD_BEGIN; it is the divisor for the download
     * percentage.
     */
    private int fileSize;
    private String downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ota);
        findViewById(R.id.btn_back).setOnClickListener(this);

        spf = getSharedPreferences("data", Activity.MODE_PRIVATE);
        ota_notice = (TextView) findViewById(R.id.ota_notice);
        ota_progress_notice = (TextView) findViewById(R.id.ota_progress_notice);
        bar = (ProgressBar) findViewById(R.id.ota_progress);
        btn_upgrade = (Button) findViewById(R.id.ota_upgrade);
        btn_upgrade.setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ks.wristband.ACTION_INTO_OTA");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");

        // 网络下载
        filter.addAction("com.ks.wristband.ACTION_DOWNLOAD_BEGIN");
        filter.addAction("com.ks.wristband.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ks.wristband.ACTION_DOWNLOAD_FINISH");
        filter.addAction("com.ks.wristband.ACTION_DOWNLOAD_ERROR");

        filter.addAction("com.ks.wristband.ACTION_OTA_CONFLICT_SYNC");
        Tools.registerReceiver(this, mReceiver, filter);

        downloadUrl = getIntent().getStringExtra("downloadUrl");
        needRescuse = getIntent().getBooleanExtra("needRescuse", false);
        latestVersion = getIntent().getIntExtra("latestVersion", -1);
        ota_current_version = (TextView) findViewById(R.id.ota_current_version);
        ota_current_version.setText("version:" + spf.getInt("DEVICE_VERSION", 1));
        ota_notice.setText("version:" + latestVersion);
        int deviceId = spf.getInt("DEVICE_ID", -1);
        file = new File(getFilesDir(), "update_" + deviceId + "_" + latestVersion
                + ".hex");
        // In the rescue case the upgrade starts without waiting for the button.
        if (needRescuse) {
            checkFile();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(cancelCMD);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (isUpgrading) {
                    Toast.makeText(this, R.string.ota_can_not_exit, Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
                break;
            case R.id.ota_upgrade:
                checkFile();

                break;
            default:
                break;
        }
    }

    /**
     * Entry point of an upgrade; a second call while isUpgrading is true does nothing, so repeated
     * taps cannot start parallel downloads or DFU runs.
     */
    private void checkFile() {
        if (!isUpgrading) {
            // 标示数据发生改变,准备进行数据同步
            SharedPrefereceUtil.save(spf, "FLAG_TIME_CHANGE", true);
            SharedPrefereceUtil.save(spf, "FLAG_USERINFO_CHANGE", true);
            SharedPrefereceUtil.save(spf, "FLAG_TARGET_CHANGE", true);
            SharedPrefereceUtil.save(spf, "FLAG_CLOCK_CHANGE", true);
            SharedPrefereceUtil.save(spf, "FLAG_FIRWARM_CHANGE", true);
            // If the extra was missing and no version is stored, both sides are -1 and the screen
            // reports it is already up to date.
            if (spf.getInt("DEVICE_VERSION", -1) == latestVersion) {
                Toast.makeText(OtaActivity.this, R.string.ota_is_latest, Toast.LENGTH_SHORT).show();
            } else {
                // isUpgrading is set before any asynchronous work so that later DFU progress
                // broadcasts are accepted.
                isUpgrading = true;
                // 发出超时回调,如果300秒都还没手机连接上设备
                mHandler.postDelayed(cancelCMD, 300000);
                btn_upgrade.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
                // A file left from an earlier run is reused without downloading again.
                if (file.exists()) {
                    if (needRescuse) {
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_INTO_OTA"));
                    } else {
                        sendOTACmd();
                    }
                } else {
                    // The download runs off the main thread, and the status text is posted back
                    // through mHandler because views may only be touched on the main thread. This
                    // activity learns the outcome only through the ACTION_DOWNLOAD_* broadcasts it
                    // listens for.
                    new Thread() {
                        public void run() {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    ota_notice.setText(R.string.ota_downloading);
                                }
                            });
                            NetUtil.download(OtaActivity.this, downloadUrl, file.getAbsolutePath());
                        };
                    }.start();
                }
            }
        }
    }

    /**
     * Hands the file to DfuBaseService; reached through ACTION_INTO_OTA or the delayed restart.
     * isconn blocks a second start while a DFU connection is up, and ota_isok turns the call into
     * a plain reset once the upgrade has completed.
     */
    private void startOTA() {
        if (!isconn) {
            if (ota_isok) {
                recovery();
            } else {
                Log.i("OtaActivity", "开始OTA升级");
                final String deviceAddress = spf.getString("DEVICE_ADDRESS", null);
                // Unlike checkStatus, this also rejects an empty address, and it does not require
                // the UART connection, because the DFU service connects to the address itself.
                if (StringUtil.isEmpty(deviceAddress)) {
                    Toast.makeText(this, R.string.setting_not_bind, Toast.LENGTH_SHORT).show();
                    Log.i("OtaActivity", "设备未绑定");
                } else {
                    final Intent service = new Intent(this, DfuBaseService.class);
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", deviceAddress);
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", "DfuTarg");// hard
                                                                                 // code
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", file.getAbsolutePath());
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
                    startService(service);
                    isUpgrading = true; // also when it restarts an aborted upgrade, which recovery() ended
                    btn_upgrade.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
                }
            }
        }
    }

    /**
     * Returns false with a toast when no address is stored or UARTService.mConnectionState is not
     * STATE_CONNECTED; the bound check comes first, so at most one toast is shown.
     */
    private boolean checkStatus() {
        boolean flag = true;
        // 是否绑定设备
        if (spf.getString("DEVICE_ADDRESS", null) == null) {
            Toast.makeText(this, R.string.setting_not_bind, Toast.LENGTH_SHORT).show();
            flag = false;
        } else if (UARTService.mConnectionState != UARTService.STATE_CONNECTED) {
            // 设备是否连接
            Toast.makeText(this, R.string.setting_not_connect, Toast.LENGTH_SHORT).show();
            flag = false;
        }
        return flag;
    }

    /**
     * Created during construction on the main thread, so every runnable posted to it, including
     * the one from the download thread, runs on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Single dispatcher for every registered action; each action maps to one branch and anything
     * else is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ks.wristband.ACTION_INTO_OTA".equals(action)) {
                startOTA();
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                // Codes are dropped once isUpgrading is false, e.g. after recovery or after the
                // 300 s timeout fired without a connection.
                if (isUpgrading) {
                    updateProgress(progress);
                }
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                // the DFU ended on an error: no further progress comes for it
                isconn = false;
                ota_notice.setText(R.string.ota_aborted);
                recovery();
            } else if ("com.ks.wristband.ACTION_DOWNLOAD_BEGIN".equals(action)) {
                System.out.println("progress ACTION_DOWNLOAD_BEGIN");
                fileSize = intent.getIntExtra("fileSize", -1);
                updateProgressView(0);
            } else if ("com.ks.wristband.ACTION_DOWNLOAD_PROGRESS".equals(action)) {
                // Bytes received are scaled to a percentage, multiplying before dividing so
                // integer division does not round to 0; e.g. 51200 of 204800 bytes gives 5120000 /
                // 204800 = 25.
                int progress = intent.getIntExtra("progress", 0) * 100 / fileSize;
                System.out.println("progress " + progress);
                updateProgressView(progress);
            } else if ("com.ks.wristband.ACTION_DOWNLOAD_FINISH".equals(action)) {
                System.out.println("progress ACTION_DOWNLOAD_FINISH");
                // Same choice checkFile makes when the file already exists.
                if (needRescuse) {
                    sendBroadcast(new Intent("com.ks.wristband.ACTION_INTO_OTA"));
                } else {
                    sendOTACmd();
                }
            } else if ("com.ks.wristband.ACTION_DOWNLOAD_ERROR".equals(action)) {
                System.out.println("progress ACTION_DOWNLOAD_ERROR");
                ota_notice.setText(R.string.ota_download_fail);
                recovery();
			} else if ("com.ks.wristband.ACTION_OTA_CONFLICT_SYNC".equals(action)) {
				// A conflicting sync was reported, so the upgrade is dropped and the button
				// re-enabled.
				Toast.makeText(OtaActivity.this, R.string.ota_conflict_sync, Toast.LENGTH_LONG).show();
				recovery();
			}
        }
    };

    /**
     * Timeout posted by checkFile for 300 s; it only clears isUpgrading, after which progress
     * broadcasts are ignored; connecting (-1) and recovery remove it.
     */
    private Runnable cancelCMD = new Runnable() {
        @Override
        public void run() {
            isUpgrading = false;
        }
    };

    /**
     * Feeds an aborted code (-7) into this activity's own receiver, so it takes the same path as
     * an abort from the library; a real percentage removes it in updateProgress.
     */
    private Runnable stopCmd = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
            intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", -7);
            sendBroadcast(intent);
        }
    };

    /**
     * Negative values are DFU stage codes; any other value is a percentage shown directly on the
     * bar.
     */
    private void updateProgress(int progress) {
        switch (progress) {
            case -1:// connecting
                isconn = true;
                mHandler.removeCallbacks(cancelCMD); // connected in time: the DFU reports its own end
                ota_notice.setText(getString(R.string.ota_connecting));
                break;
            case -2:
                // starting
                ota_notice.setText(getString(R.string.ota_upgrading));
                updateProgressView(0);

                break;
            case -4:// validating
                ota_notice.setText(getString(R.string.ota_validating));
                break;
            case -5:// disconnecting
                isconn = false;
                ota_notice.setText(getString(R.string.ota_disconnecting));
                // The retry runs startOTA after 5 s; if completion (-6) has arrived by then,
                // ota_isok turns it into a plain recovery, otherwise the DFU is started again.
                mHandler.postDelayed(restart, 5000);
                break;
            case -6:// completed
                ota_isok = true;
                ota_notice.setText(getString(R.string.ota_finish));
                // Announces ACTION_OTA_FINISH 2 s after completion.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_OTA_FINISH"));
                    }
                }, 2000);
                // Storing the new version makes a later checkFile with the same target report it
                // is up to date; the cached file is then deleted.
                SharedPrefereceUtil.save(spf, "DEVICE_VERSION", latestVersion);
                ota_current_version.setText("version:" + latestVersion);
                updateProgressView(100);
                file.delete();
                recovery();
                startHomeActivity();
                break;
            case -7:// aborted
                ota_notice.setText(getString(R.string.ota_aborted));
                // Schedules the same 5 s restart as -5; it only re-sends the DFU if isconn and
                // ota_isok are both false at that point.
                mHandler.postDelayed(restart, 5000);
                updateProgressView(0);
                recovery();
                break;
            default:
                // A real percentage cancels any pending stopCmd before the bar is updated.
                mHandler.removeCallbacks(stopCmd);
                updateProgressView(progress);
                break;

        }
    }

    /**
     * Returns to HomeActivity after 500 ms; FLAG_ACTIVITY_CLEAR_TOP removes activities above an
     * existing HomeActivity, and this screen finishes.
     */
    private void startHomeActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(OtaActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                OtaActivity.this.startActivity(intent);
                OtaActivity.this.finish();
            }
        }, 500);
    }

    /**
     * Shared by the download and the DFU, so the bar first shows the download and then restarts
     * from 0 when DFU starts (-2).
     */
    private void updateProgressView(int progress) {
        bar.setProgress(progress);
        ota_progress_notice.setText(progress + "%");
    }

    /**
     * Posted 5 s after -5 or -7 to run startOTA again.
     */
    private Runnable restart = new Runnable() {
        @Override
        public void run() {
            startOTA();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isUpgrading) {
            //提示
            Toast.makeText(this, R.string.ota_can_not_exit, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On the normal path, OTA mode is requested only when a device is bound and connected;
     * otherwise recovery undoes the state set by checkFile.
     */
    private void sendOTACmd() {
        if (checkStatus()) {
            sendBroadcast(new Intent("com.ks.wristband.ACTION_OTA_MODE"));
        } else {
            recovery();
        }
    }
    
    /**
     * Common reset for success, error, abort and conflict: removes the 300 s timeout, clears
     * isUpgrading and restores the active button look, so checkFile can start again.
     */
    private void recovery() {
        mHandler.removeCallbacks(cancelCMD);
        isUpgrading = false;
        btn_upgrade.setBackgroundResource(R.drawable.ota_upgrade_btn);
    }

}
