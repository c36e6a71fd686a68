package com.drarerix.vmtracker.constants;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

public class Constants {

	public static String ConvertDouble(double value) {
		return String.valueOf(value);
	}

	public static String ConvertLong(long value) {
		return String.valueOf(value);
	}

	/**
	 * A missing or unreadable value gives 0.
	 */
	public static double ConvertDoubleFromString(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A missing or unreadable value gives 0, as key_location_date is before the first fix.
	 */
	public static long ConvertLongFromString(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * True when the system reports a running service of this class.
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When GPS is off, asks the settings app's power widget to toggle it on. Systems that ignore
	 * this leave it to the splash screen's dialog, which opens the location settings.
	 */
	public static void turnGPSOn(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent poke = new Intent();
			poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			context.sendBroadcast(poke);
		}
	}
}
