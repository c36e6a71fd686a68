/*
 * After refreshing the position through LocationProvider, the receiver reads the fix, battery
 * level and SOS flag back from settings and tries to send them. A successful send hands any queued
 * rows to SendPendingDataService. No network or a failed send queues this fix as a send_location
 * row for that service to retry. Rescheduling happens on both paths, so the chain goes on as long
 * as the tracking check at the top passes.
 */
package com.drarerix.vmtracker.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import com.drarerix.vmtracker.LocationProvider;
import com.drarerix.vmtracker.Processor;
import com.drarerix.vmtracker.constants.Constants;
import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.model.Model;
import com.drarerix.vmtracker.services.SendPendingDataService;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.drarerix.vmtracker.webservices.NetworkAvailablity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The tracking alarm. While tracking is on, each broadcast sends the current position, or queues
 * it, and sets the next alarm after the "frequency" setting.
 */
public class FixFrequencyAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Returning here sets no next alarm, so turning tracking off ends the chain at the next
		// tick.
		if (!SharedPrefs.getDefaultBooleanSharedPrefs(context, "key_tracking_onoff_new")) {
			return;
		}
		// onReceive runs on the main thread, so network and disk work is allowed there for the
		// send and database calls below.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		LoggerFile.getInstance(context);
		LoggerFile.appendString("Inside FixFrequencyAlarm" + System.getProperty("line.separator"));

		// Refreshes the stored key_ values before they are read below.
		LocationProvider.getInstance(context).getCurrentLocation();
		double latitude = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(context, "key_latitude"));
		double longitude = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(context, "key_longitude"));
		double speed = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(context, "key_speed"));
		double course = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(context, "key_course"));
		int batterylevel = Integer.parseInt(SharedPrefs.getDefaultSharedPrefs(context, "key_battery_level"));
		boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(context, "key_sos_state");

		// The current time as UTC clock text read back in the device zone, as EmergencyService
		// makes it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date UTCDateTime = new Date(sdf.format(new Date()));

		DatabaseHelper db = new DatabaseHelper(context);
		// Offline, the send is skipped and the fix goes to the queue just like a failed send.
		boolean success = NetworkAvailablity.chkStatus(context)
				&& Processor.ProcessLocationCheckIn(context, false, sosState, latitude, longitude, speed, batterylevel, UTCDateTime, course);
		if (success) {
			if (db.isTrackingValuesAvailable()) {
				context.startService(new Intent(context, SendPendingDataService.class));
			}
		} else {
			String strUTCFixTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(UTCDateTime);
			// Both timestamp columns get the same UTC fix time, and send_location marks the row as
			// a tracking fix, since the upload service treats only send_checkin as a check-in.
			db.insertStatus(new Model(String.valueOf(latitude), String.valueOf(longitude), String.valueOf(sosState),
					String.valueOf(speed), String.valueOf(course), String.valueOf(batterylevel), "send_location",
					strUTCFixTime, strUTCFixTime));
		}

		// "15 min" gives 15 minutes; 12 means hours, as LocationProvider reads it.
		String fixfreq = db.GetFixItemText("frequency");
		long freq = Long.parseLong(fixfreq.substring(0, fixfreq.indexOf(' ')));
		long interval = freq == 12 ? freq * 60 * LocationProvider.ONE_MINUTE : freq * LocationProvider.ONE_MINUTE;
		// Request code 123 with FLAG_UPDATE_CURRENT makes each tick's alarm replace the earlier
		// one with the same code instead of adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123, new Intent(context, FixFrequencyAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An exact RTC_WAKEUP alarm that may fire while the device idles, at wall-clock time now
		// plus the interval.
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
	}
}
