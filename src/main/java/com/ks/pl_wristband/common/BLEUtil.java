/*
 * Two static checks on the device's Bluetooth. isSupportBLE needs both the LE system feature and a
 * non-null adapter from BluetoothManager. isBluetoothOpen needs an adapter that is enabled and
 * does not check the LE feature, so it can return true on a device without LE support.
 */
package com.ks.pl_wristband.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BLEUtil {
	
	/**
	 * 判断设备是否支持BLE
	 * @param context
	 * @return	true表示支持,false表示不支持;
	 */
	public static boolean isSupportBLE(Context context){
		boolean isSupport = false;
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        if(mBluetoothManager != null){
	        	BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
	        	if(mBluetoothAdapter != null){
	        		isSupport = true;
	        	}
	        }
		}
		return isSupport;
	}
	
	public static boolean isBluetoothOpen(Context context){
		boolean isOpen = false;
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(mBluetoothManager != null){
        	BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        	if(mBluetoothAdapter != null 
        			&& mBluetoothAdapter.isEnabled()){
        		isOpen = true;
        	}
        }
		return isOpen;
	}

}
