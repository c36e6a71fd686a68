package com.drarerix.vmtracker.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drarerix.vmtracker.Processor;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.model.Model;

import java.text.SimpleDateFormat;

/**
 * Uploads the queued tracking rows off the main thread, deleting each one that is sent. The first
 * failure stops the upload, and the rest wait for the next start.
 */
public class SendPendingDataService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendPendingData();
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void sendPendingData() {
		DatabaseHelper db = new DatabaseHelper(this);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			for (Model row : db.GetAllTrackingValues()) {
				boolean sent = Processor.ProcessLocationCheckIn(this, "send_checkin".equals(row.getRequestType()),
						Boolean.parseBoolean(row.getEmergency()), Double.parseDouble(row.getLatitude()),
						Double.parseDouble(row.getLongitude()), Double.parseDouble(row.getSpeed()),
						Integer.parseInt(row.getBatterylevel()), dateFormat.parse(row.getTimeStamp()),
						Double.parseDouble(row.getCourse()));
				if (!sent) {
					return;
				}
				db.DeleteTrackingValue(row.getKey_id());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
