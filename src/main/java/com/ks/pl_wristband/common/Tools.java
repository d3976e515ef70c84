package com.ks.pl_wristband.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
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
		return String.format(Locale.US, "%1$02d:%2$02d", hour, min);
	}
}
