/*
 * An Android background service that, while an SOS flag in shared preferences is set, repeatedly
 * sends the device's position, speed, course and battery level to a server. onCreate reads the
 * send period from the database and starts a Timer whose ticks are posted to a Handler, so
 * callEmergencyService runs on that Handler's looper thread. Each tick asks for a fresh battery
 * level and, if no coordinates are stored, asks LocationManager for them. It then reads everything
 * back from shared preferences and passes it to ProcessCheckIn. ProcessCheckIn sends on a worker
 * thread and saves the record to the database if sending fails or there is no network. Shared
 * preferences are the only channel between the battery receiver, the location listener and the
 * tick.
 */
package com.drarerix.vmtracker.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.drarerix.vmtracker.LocationProvider;
import com.drarerix.vmtracker.Processor;
import com.drarerix.vmtracker.constants.Constants;
import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.constants.PermissionManager;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.model.Model;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.drarerix.vmtracker.webservices.IServerResponse;
import com.drarerix.vmtracker.webservices.NetworkAvailablity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IServerResponse so results come back through serverResponse. Implements
 * LocationListener so this service itself can be passed to requestLocationUpdates.
 */
public class EmergencyService extends Service implements IServerResponse, LocationListener {
	
	/**
	 * The single Timer that drives the ticks; onCreate replaces it and onDestroy cancels it.
	 */
	private Timer mTimer = null;
    /**
     * Built with the service object, so it is bound to the constructing thread's looper; Timer
     * ticks are handed to it instead of running on the Timer's own thread.
     */
    private Handler  mHandler = new Handler(); 
    private final String TAG="EmergencyService";
    DatabaseHelper db;
    LocationManager locationManager;    
	Location currentLocation=null,location;
    
    
	public EmergencyService() {
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// On a fresh instance the field is null, so a Timer is made here, though it is cancelled
		// and replaced again below.
		if (mTimer != null) {
			mTimer.cancel();
		} else {
			mTimer = new Timer();
		}
		db = new DatabaseHelper(EmergencyService.this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Fallback of 15 seconds, kept when reading the stored text throws. For example, text with
		// no space makes indexOf return -1 and substring throw.
		String newfreq = "15";
		try {
			String fixfreq = db.GetFixItemText("key_emergency_send_frequency");
			System.out.println("Emergency Response----KEY_EMERGENCY_SEND_FREQUENCY-- "+fixfreq);
			LoggerFile.getInstance(EmergencyService.this);
			LoggerFile.appendString("Inside Emergency Service  KEY_EMERGENCY_SEND_FREQUENCY-- "+fixfreq+ System.getProperty("line.separator"));
			// the stored frequency is "<seconds> <unit>"; keep only the number
			newfreq = fixfreq.substring(0, fixfreq.indexOf(' '));
		} catch (Exception e) {
			e.printStackTrace();
		}
			// The kept prefix must be a decimal integer, since parseLong sits outside the try, and
			// it must be positive, since schedule rejects a period of zero or less. For example,
			// "30" gives 30000 ms.
			long NOTIFY_INTERVAL = Long.parseLong(newfreq)*1000;
			Log.e(TAG, "inside Fix Frequency NOTIFY_INTERVAL: "+NOTIFY_INTERVAL);
			LoggerFile.getInstance(EmergencyService.this);
			LoggerFile.appendString("Inside Emergency Service  is NOTIFY_INTERVAL"+NOTIFY_INTERVAL+ System.getProperty("line.separator"));
			// A cancelled Timer cannot schedule again, so a new one is made before scheduling.
			mTimer.cancel();
			mTimer = new Timer();
			// A delay of 0 runs the first tick at once; later ticks follow with a fixed delay of
			// NOTIFY_INTERVAL ms after each run.
			mTimer.schedule(new TimerTask() {	
				@Override
				public void run() {
					mHandler.post(new Runnable() {	
						@SuppressLint("NewApi")
						@Override
						public void run() {					
							 // permitAll stops StrictMode from rejecting the disk work that
							 // callEmergencyService does on the looper thread.
							 if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
						           StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						           StrictMode.setThreadPolicy(policy);
						       }
							callEmergencyService();							
						}
					});
				}
			}, 0, NOTIFY_INTERVAL);		
		db = new DatabaseHelper(EmergencyService.this); 
	}
	 @SuppressWarnings("deprecation")
	@Override
		public void onStart(Intent intent, int startid) {
			super.onStart(intent, startid);
			LoggerFile.getInstance(EmergencyService.this);
			LoggerFile.appendString("Inside Emergency Service  is started"+ System.getProperty("line.separator"));
		}
	/**
	 * The work is set up in onCreate, which runs once per instance, so repeated startService calls
	 * only land here and never add more timers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Scans every running service for this class's name; it keeps looping after a match and
	 * returns true if any entry matched.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    boolean running=false;
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.drarerix.vmtracker.services.EmergencyService".equals(service.service.getClassName())) {
	          	running = true;
	        }
	    }
	    return running;
	}
	
	/**
	 * getBatteryPercentage only registers a receiver. Its onReceive is delivered later on the main
	 * thread, so the battery value read further down comes from an earlier broadcast, not from
	 * this call.
	 */
	private void callEmergencyService() {
		try {			
			getBatteryPercentage();
		} catch (Exception e) {
		e.printStackTrace();
		}
		currentLocation = LocationProvider.getInstance(EmergencyService.this).getCurrentLocation();
		String latold = SharedPrefs.getDefaultSharedPrefs(EmergencyService.this, "key_latitude");
		double latitudeold = Constants.ConvertDoubleFromString(latold);	
		String longiold = SharedPrefs.getDefaultSharedPrefs(EmergencyService.this, "key_longitude");
		double longitudeold = Constants.ConvertDoubleFromString(longiold);
		// The fallback runs only when both stored coordinates read as -1. If either location
		// permission is missing, a toast is shown and nothing is requested.
		if( latitudeold== -1 && longitudeold == -1 ) {
			LoggerFile.getInstance(EmergencyService.this);
			LoggerFile.appendString("Inside EmergencyService latitudeold == -1 && longitudeold == -1.... "+ System.getProperty("line.separator"));
			LoggerFile.getInstance(EmergencyService.this);
			LoggerFile.appendString("fetching EmergencyService location from previous method.... "+ System.getProperty("line.separator"));
			if(!PermissionManager.checkPermission(EmergencyService.this,Manifest.permission.ACCESS_COARSE_LOCATION) || !PermissionManager.checkPermission(EmergencyService.this,Manifest.permission.ACCESS_FINE_LOCATION)) {
				Toast.makeText(EmergencyService.this, "You Don't Have permission for location access please go to app settings and provide permission for location access", Toast.LENGTH_LONG).show();
			} else{
				Criteria criteria = new Criteria();
				// An empty Criteria with enabledOnly true picks any enabled provider, or null if
				// none is enabled, in which case nothing is read or requested.
				String bestProvider = locationManager.getBestProvider(criteria, true);
				Location location = bestProvider == null ? null : locationManager.getLastKnownLocation(bestProvider);
		        if (location != null) {
		           onLocationChanged(location);   
		        }
				if (bestProvider != null) {
					// Repeated on every tick while the coordinates stay at -1. Passing the same
					// listener again replaces its earlier request (minimum 20 s between updates, 0
					// m distance) rather than adding one.
					locationManager.requestLocationUpdates(bestProvider, 20000, 0, this);
				}
			}
		}		
		boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(this, "key_sos_state");
		LoggerFile.getInstance(EmergencyService.this);
		LoggerFile.appendString("Inside Emergency Service sosState is:  "+sosState+ System.getProperty("line.separator"));
		boolean enableEmergencyCall = SharedPrefs.getDefaultBooleanSharedPrefs(this, "key_enable_emergency_call");
		// Only when the SOS flag is set does a check-in go out. The values are read from the
		// preferences that onLocationChanged and the battery receiver write.
		if((sosState) ) {		
			String battery = SharedPrefs.getDefaultSharedPrefs(EmergencyService.this, "key_battery_level");
			// The stored battery text must parse as an integer, otherwise this throws out of the
			// tick.
			int batterylevel = Integer.parseInt(battery);
			String lat = SharedPrefs.getDefaultSharedPrefs(EmergencyService.this, "key_latitude");
			double latitude = Constants.ConvertDoubleFromString(lat);			
			String longi = SharedPrefs.getDefaultSharedPrefs(EmergencyService.this, "key_longitude");
			double longitude = Constants.ConvertDoubleFromString(longi);			
			String getspeed = SharedPrefs.getDefaultSharedPrefs(this, "key_speed");
			double speed = Constants.ConvertDoubleFromString(getspeed);			
			String getcourse = SharedPrefs.getDefaultSharedPrefs(this, "key_course");
			double course = Constants.ConvertDoubleFromString(getcourse);			
			//  To get the current datetime as UTC time
			Date localDateTime = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		    // The UTC text is parsed back with the local-zone Date(String) constructor, so the
		    // Date's local fields hold UTC wall-clock time. At 14:00 local in a UTC+2 zone, the
		    // text reads 12:00:00, and the Date prints as 12:00:00 when ProcessCheckIn formats it
		    // in the default zone.
		    Date UTCDateTime = new Date(sdf.format(localDateTime));
			ProcessCheckIn(false, latitude, longitude, speed, batterylevel, UTCDateTime, course);			
		} 
	}
	// Handles the server responses delivered to serverResponse()
	private Handler _handlerr = new Handler(){
        // Only process id 104, taken from arg2, is examined; any other id passes through the
        // switch with no effect.
        @Override
        public void dispatchMessage(Message msg) {
            int _processid = msg.arg2;
            switch (_processid) {
            case 104:
                String strResp = (String)msg.obj;
                if (strResp.equals("true")) {
                }
                break;
            }
        }
    };
    ///-----------------------------ProcessChecIn--------------------------------
	// Sends on a thread of its own, so a slow server does not hold up the looper the ticks run on.
	private void ProcessCheckIn(final boolean userActivated, final double latitude, final double longitude, final double speed, final int batterylevel, final Date UTCDateTime,final double Course) {
		// A new thread is started on every tick, so sends from consecutive ticks can overlap.
		new Thread(new Runnable() {
		public void run() {
		// A helper of the thread's own, as each call closes its database and the next tick's thread may be at it.
		DatabaseHelper db = new DatabaseHelper(EmergencyService.this);
		// The SOS flag is read again here, so the record carries the flag as it is at send time,
		// which may differ from the tick that started this send.
		boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(EmergencyService.this, "key_sos_state");
		try {
			//To check the Network available or not
			if(NetworkAvailablity.chkStatus(EmergencyService.this)){  
				boolean success = Processor.ProcessLocationCheckIn(EmergencyService.this, userActivated, sosState, latitude, longitude, speed, batterylevel, UTCDateTime, Course);
				// After a successful send, SendPendingDataService is started to flush saved rows,
				// but only if the database reports any.
				if(success) {
					// To send the Pending Tracking Values
					boolean hasData = db.isTrackingValuesAvailable();
					if(hasData) {
						Intent pendingService = new Intent(EmergencyService.this, SendPendingDataService.class);
						startService(pendingService); 
					} 						
				} else{
					boolean emergency = sosState;
					String strlatitude = String.valueOf(latitude);
					String strlongitude = String.valueOf(longitude);
					String strspeed = String.valueOf(speed);
					String strbatterylevel = String.valueOf(batterylevel);
					String stremergency = String.valueOf(emergency);
					String strcourse = String.valueOf(Course);
					DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String strUTCFixTime = dateFormat.format(UTCDateTime);
					// Builds the same row the catch block saves: each value as a string, action
					// "send_location", and the UTC fix time used for both time fields.
					Model myvalue = new Model( strlatitude, strlongitude, stremergency, strspeed, strcourse, strbatterylevel, "send_location", strUTCFixTime,strUTCFixTime);
					db.insertStatus(myvalue);
				}				
			}else{
				throw new Exception("No netowrk");
			}			
		} catch (Exception e) {
			// Also catches exceptions thrown by ProcessLocationCheckIn or
			// isTrackingValuesAvailable, so those ticks are saved for later too.
			boolean emergency = sosState;
			String strlatitude = String.valueOf(latitude);
			String strlongitude = String.valueOf(longitude);
			String strspeed = String.valueOf(speed);
			String strbatterylevel = String.valueOf(batterylevel);
			String stremergency = String.valueOf(emergency);
			String strcourse = String.valueOf(Course);
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String strUTCFixTime = dateFormat.format(UTCDateTime);
			Model myvalue = new Model( strlatitude, strlongitude, stremergency, strspeed, strcourse, strbatterylevel, "send_location", strUTCFixTime,strUTCFixTime);
			db.insertStatus(myvalue);	
		}
		}
		}).start();
	}
	// To get the battery Percentage
		private void getBatteryPercentage() {
		    BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	try {
		            // Unregistering first means each receiver handles one broadcast. If that call
		            // throws, the catch skips storing the level.
		            context.unregisterReceiver(this);
		            int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		            int level = -1;
		            if (currentLevel >= 0 && scale > 0) {
		                // Integer percent with truncation: a level of 33 on a scale of 50 gives
		                // 66. If either extra is missing or the scale is 0, the stored value is
		                // -1.
		                level = (currentLevel * 100) / scale;
		            }
		            String battery = String.valueOf(level);
		            SharedPrefs.setDefaultSharedPrefs(EmergencyService.this, "key_battery_level", battery);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
		    };
		    IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		    registerReceiver(batteryLevelReceiver, batteryLevelFilter);
		}
		@Override
		public void serverResponse(String response, int processid) {
			// Wraps the response with the process id in arg2 so _handlerr handles it on its own
			// looper thread.
			Message msg = new Message();
			msg.arg2 = processid;
			msg.obj = response;
			_handlerr.sendMessage(msg);
			Log.d("VM Tracker", "Response for EmergencyService ................................"+response);
		}
		@Override
		public void onLocationChanged(Location location) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			double currentSpeed = location.getSpeed();
			long timeStamp = location.getTime();
			String lat = Constants.ConvertDouble(latitude);			
			SharedPrefs.setDefaultSharedPrefs(this, "key_latitude", lat);			
			String longi = Constants.ConvertDouble(longitude);			
			SharedPrefs.setDefaultSharedPrefs(this, "key_longitude", longi);			
			String speed = Constants.ConvertDouble(currentSpeed);			
			SharedPrefs.setDefaultSharedPrefs(this, "key_speed", speed);			
			String strLocationTimeStamp = Constants.ConvertLong(timeStamp);
			SharedPrefs.setDefaultSharedPrefs(this, "key_location_date", strLocationTimeStamp);
			System.out.println("Emergency Values-----------  "+latitude+" "+longitude+" "+currentSpeed);
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}	
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stopping the Timer ends further ticks, but Runnables already posted to mHandler are
			// not removed here.
			if (mTimer != null) {
				mTimer.cancel();
			}	
			locationManager.removeUpdates(this);
		}
}
