/*
 * Thin helpers that store or delete one preference key, each through its own editor.
 */
package com.ks.pl_wristband.common;

import android.content.SharedPreferences;

/**
 * Writes one value to the preferences and commits at once, as spf.edit()...commit() does. A byte
 * value widens to the int overload.
 */
public class SharedPrefereceUtil {

	public static void save(SharedPreferences spf, String key, boolean value) {
		// commit writes synchronously on the calling thread; its boolean result is not returned to
		// the caller.
		spf.edit().putBoolean(key, value).commit();
	}

	public static void save(SharedPreferences spf, String key, int value) {
		spf.edit().putInt(key, value).commit();
	}

	public static void save(SharedPreferences spf, String key, String value) {
		spf.edit().putString(key, value).commit();
	}

	public static void remove(SharedPreferences spf, String key) {
		spf.edit().remove(key).commit();
	}
}
