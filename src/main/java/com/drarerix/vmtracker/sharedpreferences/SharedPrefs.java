/*
 * Reads and writes string and boolean settings through the default SharedPreferences. Each setter
 * commits synchronously before returning, so the next read from any component sees the new value.
 */
package com.drarerix.vmtracker.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, all on the default SharedPreferences. A missing string reads as null and a
 * missing boolean as false.
 */
public class SharedPrefs {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getDefaultSharedPrefs(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void setDefaultSharedPrefs(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean getDefaultBooleanSharedPrefs(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void setDefaultBooleanSharedPrefs(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Same read as getDefaultSharedPrefs, with the same null default, under another name.
	 */
	public static String getValue(Context context, String key) {
		return getDefaultSharedPrefs(context, key);
	}

	public static boolean getBooleanValue(Context context, String key) {
		return getDefaultBooleanSharedPrefs(context, key);
	}
}
