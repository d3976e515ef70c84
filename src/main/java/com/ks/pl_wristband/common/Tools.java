/*
 * Static helpers for network state, receiver registration across Android versions, and hour
 * conversion and formatting.
 */
package com.ks.pl_wristband.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

public class Tools {

	/**
	 * 判断网络是否可用
	 * @param context
	 * @return	true when an active network is connected
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as not
		// connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Registers a receiver of the app's own broadcasts that no other app reaches: not exported from
	 * Android 13, and below it open only to senders with the app's signature permission.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED flag is defined from API 33, so older versions take the other
		// branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// A null scheduler runs onReceive on the main thread; senders must hold the named
			// permission.
			context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/**
	 * 12小时制转24小时制. 12 AM gives 0, 12 PM gives 12, e.g. 7 PM gives 19.
	 */
	public static int hour12to24(int hour, boolean isAm) {
		return hour % 12 + (isAm ? 0 : 12);
	}

	/**
	 * Zero-padded "HH:mm", e.g. 8 and 5 give "08:05".
	 */
	public static String timeFormat(int hour, int min) {
		// Locale.US keeps ASCII digits whatever the device language.
		return String.format(Locale.US, "%1$02d:%2$02d", hour, min);
	}
}
