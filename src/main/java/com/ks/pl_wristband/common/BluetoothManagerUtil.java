/*
 * Scans for Bluetooth LE devices whose name contains "CHOMP" and reports each match to a
 * BlueCallBack as a map of name, address and "RSSI:"-prefixed signal. A scan runs for SCAN_PERIOD
 * and is then stopped by a runnable posted on the caller's Handler, which sends a message with
 * what 0 and obj true if any match was reported. isStart holds the running state, and isResult is
 * reset at each start. The adapter field is static, so all instances share the adapter from the
 * latest initBle.
 */
package com.ks.pl_wristband.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;

@SuppressLint("NewApi")
public class BluetoothManagerUtil {
	
	public interface BlueCallBack {
		void blueCallBack(HashMap<String, String> map);
	}

	private static BluetoothAdapter mBluetoothAdapter;
	private boolean bleSupported = false;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private static final long SCAN_PERIOD = 5000;		// 5秒后停止查找搜索.
	private Context context;
	private BlueCallBack callBack;
	private Handler mHandler;

	private boolean isResult = false;
	private boolean isStart = false;
	
	public BluetoothManagerUtil(Context context, BlueCallBack callBack, Handler mHandler){
		this.mHandler = mHandler;
		this.context = context;
		this.callBack = callBack;
		if(this.context != null){
			initBle();
		}
	}
	public boolean isBleSupported() {
	     return bleSupported;
	}
	public void setBleSupported(boolean bleSupported) {
		 this.bleSupported = bleSupported;
	}
	
	/**
	 * The adapter and scan callback are set only on the supported branch, so check isBleSupported
	 * before scanning.
	 */
	private void initBle(){
		
		if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			setBleSupported(false);
			
		} else {
			BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();   
			
            if(mBluetoothAdapter == null){
            	setBleSupported(false);
            } else {
    			setBleSupported(true);
    			// The callback runs once per advertisement the platform delivers, so the same
    			// device can be reported many times in one scan; unnamed devices are skipped.
    			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    				@Override
    				public void onLeScan(final BluetoothDevice device, int rssi,
    						byte[] scanRecord) {
    					// 只上报名称含 "CHOMP" 的设备
    					if(device.getName() != null && device.getName().contains("CHOMP")){
    						
    						HashMap<String, String> hashMap = new HashMap<String, String>();
    						hashMap.put("device_name", device.getName());
    						hashMap.put("device_address", device.getAddress());
    						hashMap.put("device_RSSI", "RSSI:"+rssi);
    						isResult = true;
    						callBack.blueCallBack(hashMap);
    						
    	                }
    				}
    			};
    			
    		}
		}
	}
	
	public void scanLeDevice(final boolean enable) {
		// Starts only when no scan is running; a call with true during a running scan falls
		// through to the stop branch and ends that scan.
		if (enable && !isStart) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			isStart = true;
			isResult = false; // this scan's own result
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					// Guards against a stop that already ran, so the finished message is sent only
					// for a scan that was still running.
					if(isStart){
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						isStart = false;
						Message msg = new Message();
						msg.what = 0;
						// Autoboxed to a Boolean that tells the Handler whether any matching
						// device was seen in this scan.
						msg.obj = isResult;
						mHandler.sendMessage(msg);
					}
				}
			}, this, SystemClock.uptimeMillis() + SCAN_PERIOD); // this: the token that a stop removes it by
		} else {
			// Drops the pending timeout posted with this instance as token, so no finished message
			// follows a manual stop.
			mHandler.removeCallbacksAndMessages(this);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			isStart = false;
		}
	}	
}
