package com.drarerix.vmtracker.constants;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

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
	 * Asks the system to switch GPS on when it is off. Where the system ignores this, the splash
	 * screen's dialog sends the user to the location settings.
	 */
	public static void turnGPSOn(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
			intent.putExtra("enabled", true);
			context.sendBroadcast(intent);
		}
	}
}
