/*
 * Runs the main tracking screen, with three buttons, a shared-preference store for the latest fix
 * and battery level, and a background path that sends or queues check-ins. Location callbacks and
 * a one-shot battery receiver write latitude, longitude, speed, fix time and battery level into
 * default shared preferences. The check-in and SOS handlers read those values back and pass them
 * to ProcessCheckIn. A press on SOS starts a twelve-second countdown; when it finishes, the SOS
 * flag key_sos_state is persisted, EmergencyService is started and an emergency call may be
 * placed. Every lifecycle entry point reads that persisted flag to restore the buttons and the
 * animation. A map button swaps between two fragments that are created once.
 */
package com.drarerix.vmtracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.Toolbar;

import com.drarerix.vmtracker.constants.Constants;
import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.constants.PermissionManager;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.model.Model;
import com.drarerix.vmtracker.receiver.FixFrequencyAlarm;
import com.drarerix.vmtracker.services.EmergencyService;
import com.drarerix.vmtracker.services.SendPendingDataService;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.drarerix.vmtracker.webservices.NetworkAvailablity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Registered as a location listener only by the fallback path in onCreate, and removed in
 * onDestroy.
 */
public class MainActivity extends FragmentActivity implements LocationListener  {

    /**
     * Created once in onCreate and restarted with start() for each SOS attempt, so the same
     * instance can count down many times.
     */
    private CountDownTimer countDownTimer;
    Fragment fragmentLocation,fragmentTracking;
    public static Activity mainactivity = null;
    ImageButton imageButtonSOS,imageButtonCheckIn,imageButtonMap;
    Animation animation;
    Location currentLocation = null;
    DatabaseHelper db;
    int count = 0;
    boolean isMap = false;
    boolean mBooleanIsPressed = false;
    int Action_Downseconds = 0;
    int Action_Upseconds = 0;
    boolean sos_pressed = false;
    Timer timer = null;
    /**
     * True while the countdown runs or while SOS is active, which makes the next SOS press cancel
     * instead of start.
     */
    private boolean timerHasStarted = false;
    /**
     * Twelve seconds in milliseconds; with the one-second interval, onTick sees second values from
     * 11 down to 1.
     */
    private final long startTime = 12 * 1000;
    private final long interval = 1 * 1000;
    protected Intent trackIntent = null;
    protected Intent locationIntent = null;
    LocationManager locationManager;



    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the SOS state is restored further down, because that restore
        // calls methods on the check-in and SOS buttons.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		mainactivity = this;
		countDownTimer = new MyCountDownTimer(startTime, interval);		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		  setActionBar(toolbar);
		  getActionBar().setTitle("Voyage Tracker");
		  db = new DatabaseHelper (this);

		 // Stores a course of 0.1 at every start; onLocationChanged here writes no course, so
		 // check-ins read whatever this key holds.
		 SharedPrefs.setDefaultSharedPrefs(this, "key_course", "0.1");		
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    // permitAll lifts StrictMode thread checks for the main thread, so disk work done
		    // from the click handlers is not flagged. ProcessCheckIn sends on a thread of its own.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		    .permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		    }
		imageButtonSOS=(ImageButton)this.findViewById(R.id.button_SOS);
		
		imageButtonSOS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				SOSButtonClick();
				
			}
		});
		
		imageButtonCheckIn=(ImageButton)this.findViewById(R.id.button_CheckIn);
		imageButtonCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				CheckInButtonClick();
				
				
			}

		});
		
		imageButtonMap=(ImageButton)this.findViewById(R.id.button_Map);
		imageButtonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapButtonClick();
			}
		});
		
        // The runtime request only exists from API 23; below that the permissions come from
        // install time, and the checks further down decide what runs.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M)
        {
            // Fine location is requested here, which also grants coarse. The fallback below needs
            // both, so until they are granted it shows the toast instead.
            if (!PermissionManager.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) || !PermissionManager.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION )) 
            {
                // Request code 122 is matched in onRequestPermissionsResult, which only logs the
                // outcome.
                PermissionManager.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,122);
            }
           
        }
		Constants.turnGPSOn(this);
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

				// The returned location is kept in the field, but the fallback below is chosen by
				// the stored coordinates, not by this value.
				currentLocation = LocationProvider.getInstance(this).getCurrentLocation();
				
				String latold = SharedPrefs.getDefaultSharedPrefs(MainActivity.this,"key_latitude");
				double latitudeold = Constants.ConvertDoubleFromString(latold);
				String longiold = SharedPrefs.getDefaultSharedPrefs(MainActivity.this,"key_longitude");
				double longitudeold = Constants.ConvertDoubleFromString(longiold);
				
	            // A stored value of -1 for both coordinates is treated as no saved fix, so only
	            // then is the LocationManager fallback set up.
	            if(latitudeold== -1 && longitudeold== -1)
				  {
					  LoggerFile.getInstance(this);
					  LoggerFile.appendString("Inside MainActivity getCurrentLocation is null.... "+System.getProperty("line.separator"));
					  LoggerFile.getInstance(this);
					  LoggerFile.appendString("fetching MainActivity location from previous method.... "+System.getProperty("line.separator"));
					  
					  if (PermissionManager.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) && PermissionManager.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION )) 
			            {
							Criteria criteria = new Criteria();
							// Passing true limits the choice to enabled providers; with none
							// enabled provider is null, and both the last-known lookup and the
							// update request are skipped.
							String provider = locationManager.getBestProvider(criteria, true);
							Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
							if (location != null) {
								// Routing the last known fix through onLocationChanged writes it
								// to the same preference keys a live update would.
								onLocationChanged(location);
							}
							try 
							{
								getBatteryPercentage();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
							if (provider != null) {
								// Asks for updates from that provider every 20 000 ms with no
								// minimum distance; onDestroy removes them.
								locationManager.requestLocationUpdates(provider, 20000, 0, this);
							}
			            }else
			            {
			            	Toast.makeText(this, "You Don't Have permission for location access please go to app settings and provide permission for location access", Toast.LENGTH_LONG).show();
			            }
			          
					
						
				  }


		// Initialize animation

		animation =new AlphaAnimation(1,0);
		// Fades alpha from 1 to 0 over 600 ms and back in reverse, forever, to make the SOS button
		// blink while SOS is active.
		animation.setDuration(600);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);

		// Restores the SOS screen state after a restart. When the flag is set, timerHasStarted is
		// set to true so that the next SOS press goes to the cancel branch.
		boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state");
		if (!sosState) {	
			timerHasStarted = false;
			imageButtonCheckIn.setPressed(false);
			imageButtonCheckIn.setClickable(true);			
			SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state", false);
		}
		else {
			timerHasStarted = true;
			imageButtonCheckIn.setPressed(true);
			imageButtonCheckIn.setClickable(false);
			imageButtonSOS.startAnimation(animation);
			SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state", true);
		}
		
		// Run before the fragment is shown; it does nothing after the first launch on which the
		// initialized key was written.
		EnableInitialTracking();
		
		  fragmentLocation = new LocationActivity();
		  fragmentTracking = new TrackingActivity();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();                
        // The tracking fragment is shown first, which matches isMap starting as false.
        ft.replace(R.id.fragmentContainer, fragmentTracking);
        
        ft.commit();
		getBatteryPercentage();
    }
    
    public void EnableInitialTracking()
	{
		
		// The test is whether the key exists, not its value, so the false written by the catch
		// blocks below also makes later launches skip this block.
		if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.this).contains("key_tracking_initialized"))
		{
			try {
				
				long time = 100;
							
				Intent alarmIntent = new Intent(this,FixFrequencyAlarm.class);							
				// Request code 123 with FLAG_UPDATE_CURRENT gives the same PendingIntent each
				// time, so the cancel call below clears any earlier alarm before a new one is set.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this,123,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);    
				AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);	
				alarmManager.cancel(pendingIntent);						
				// The alarm fires 100 ms from now. From API 23 setExactAndAllowWhileIdle is used
				// so it can still fire while the device is idling; older levels use plain set.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					LoggerFile.getInstance(this);
					LoggerFile.appendString("inside Build.VERSION.SDK_INT < 23 AlarmManager setAlarm..."+System.getProperty("line.separator"));
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) 
					{
						LoggerFile.getInstance(this);
						LoggerFile.appendString("inside Build.VERSION.SDK_INT >= 19 AlarmManager setAlarm..."+System.getProperty("line.separator"));
						alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time, pendingIntent);
						LoggerFile.getInstance(this);
						LoggerFile.appendString("inside setting adapter setting alarm for samsung others"+System.getProperty("line.separator"));
					}
					else
					{
						LoggerFile.getInstance(this);
						LoggerFile.appendString("inside else part of Build.VERSION.SDK_INT >= 19 AlarmManager setAlarm..."+System.getProperty("line.separator"));
						alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time, pendingIntent);
					}
					
					
				}
				else
				{
					LoggerFile.getInstance(this);
					LoggerFile.appendString("inside else part of Build.VERSION.SDK_INT < 23 AlarmManager setAlarm..."+System.getProperty("line.separator"));
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time, pendingIntent);							
				}									
				try 
				{
					LocationProvider locationProvider = LocationProvider.getInstance(this);
					locationProvider.configureIfNeeded(MainActivity.this);	
					locationProvider.getCurrentLocation();	
					// Both flags are written only after the provider is configured without
					// throwing; any exception stores false for both.
					SharedPrefs.setDefaultBooleanSharedPrefs(this, "key_tracking_onoff_new", true);		
					SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_tracking_initialized", true);
				} catch(Exception e){
					SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_tracking_initialized", false);
					SharedPrefs.setDefaultBooleanSharedPrefs(this, "key_tracking_onoff_new", false);
					e.printStackTrace();
					
				}
			}catch(Exception e){
				e.printStackTrace();
				SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_tracking_initialized", false);
				SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_tracking_onoff_new", false);
			}		
		}
	}
	/**
	 * The first press, when SOS is off, starts the countdown. Any press while timerHasStarted is
	 * true cancels the countdown and resets the button image. If SOS was already active, that
	 * press also ends the emergency state and sends one check-in.
	 */
	public void SOSButtonClick() {
				
			if (!timerHasStarted) {
				  	boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state");
					if(!sosState){
						countDownTimer.start();
						timerHasStarted = true;
					}
			} else {
					// Cancelling stops onFinish from running, so a press inside the twelve seconds
					// never starts EmergencyService or sets the flag.
					countDownTimer.cancel();	
					int sdk = android.os.Build.VERSION.SDK_INT;
					if(sdk < Build.VERSION_CODES.JELLY_BEAN){
						imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.sos_drawable));
				     }
					else{
						imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.sos_drawable));
				     }
					timerHasStarted = false;
				  
					boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state");
					// This flag is only true after onFinish has run, so cancelling during the
					// countdown ends here.
					if(sosState ){
						
						if (Constants.isServiceRunning(this,EmergencyService.class))
						{
							 Intent stopserviceintent= new Intent(this,EmergencyService.class);						       
						     stopService(stopserviceintent);
						}
						if(sdk < Build.VERSION_CODES.JELLY_BEAN){
							imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.sos_drawable));
					     }
						else{
							imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.sos_drawable));
					     }
					    imageButtonSOS.clearAnimation();
					    imageButtonCheckIn.setPressed(false);
					    imageButtonCheckIn.setClickable(true);
						
					    // Cleared before ProcessCheckIn because that method's thread reads the
					    // flag, so the closing check-in is sent as a non-emergency one.
					    SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state", false);	
						DateFormat df=DateFormat.getTimeInstance();
						df.setTimeZone(TimeZone.getTimeZone("gmt"));
			    		String gmtTime = df.format(new Date());
			    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    		Date d1 = null;
			    		try {
							d1 = dateFormat.parse(gmtTime);
						} catch (Exception e) {
							d1 = new Date();
						}
			    		String battery = SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_battery_level");
						// The battery value is the text written by the receiver in
						// getBatteryPercentage, and it is -1 when the level could not be read.
						int batterylevel = Integer.parseInt(battery);
							
						String lat = SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_latitude");
						double latitude = Constants.ConvertDoubleFromString(lat);
							
						String longi = SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_longitude");
						double longitude= Constants.ConvertDoubleFromString(longi);
						
						String getspeed = SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_speed");
						double speed = Constants.ConvertDoubleFromString(getspeed);
						
						String getcourse = SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_course");
						double course = Constants.ConvertDoubleFromString(getcourse);						

		        		Date localDateTime = new Date();
		       	      	SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	        			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        	
	        			// Formats now as UTC wall-clock text and then parses it with Date(String),
	        			// which reads it in the device zone. For example, at UTC+2 a local time of
	        			// 14:00:00 becomes a Date whose local fields show 12:00:00.
	        			Date UTCDateTime = new Date(sdf.format(localDateTime));
							
						 // Passing false marks this check-in as not started by the user, unlike
						 // the check-in button.
						 ProcessCheckIn(false,latitude,longitude,speed,batterylevel,UTCDateTime,course);
					}		
				
			}
		
	}
	/**
	 * Records the press time in the settings table, then sends the latest stored fix and battery
	 * level as a user-started check-in through ProcessCheckIn.
	 */
	public void CheckInButtonClick() {
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date now = new Date();
		String currentTime = dateFormat.format(now);
		db.updateSettingValues("key_last_check_in_time",1234567890,currentTime);
		int batterylevel = Integer.parseInt(SharedPrefs.getDefaultSharedPrefs(this, "key_battery_level"));
		double latitude = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_latitude"));
		double longitude = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_longitude"));
		
		double speed = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_speed"));
		
		double course = Constants.ConvertDoubleFromString(SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_course"));
		
		// The stored fix time is read here, but the time actually sent is the current time
		// converted below.
		long UTCFixTime = (Constants.ConvertLongFromString(SharedPrefs.getDefaultSharedPrefs(MainActivity.this, "key_location_date")));
						
		Date localDateTime = new Date();
       	SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	
		Date UTCFixDateTime = new Date(sdf.format(localDateTime));
			
		ProcessCheckIn(true,latitude,longitude,speed,batterylevel,UTCFixDateTime,course); 							
	}
	
	/**
	 * The outcome is either an immediate send or a queued database record, on a thread of its own so
	 * that a slow server does not hold up the screen. The current SOS flag is read there, so callers
	 * must update key_sos_state before calling.
	 */
	private void ProcessCheckIn(final boolean userActivated, final double latitude, final double longitude, final double speed, final int batterylevel, final Date UTCFixTime,final double Course)
	{
		// A new thread is started for each call; nothing joins it or keeps a reference to it.
		new Thread(new Runnable() {
		public void run() {
		// A helper of the thread's own, as each call closes its database and the screen uses the field's.
		DatabaseHelper db = new DatabaseHelper(MainActivity.this);
		boolean success = false;						
		boolean sosState =SharedPrefs.getDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state");
		
		try 
		{			
			if (!NetworkAvailablity.chkStatus(MainActivity.this)) 
			{
				// Throwing here sends the no-network case into the catch block, which queues the
				// check-in the same way a failed send does.
				throw new Exception("No network");
			} 
			else 
			{								
				success = Processor.ProcessLocationCheckIn(MainActivity.this, userActivated, sosState, latitude, longitude, speed, batterylevel, UTCFixTime,Course);
			}
			if(success==true)
		    {			
				// After one successful send, any queued tracking rows are flushed by starting
				// SendPendingDataService.
				if(db.isTrackingValuesAvailable()){
					Intent pendingService = new Intent(MainActivity.this, SendPendingDataService.class);
			        
			        startService(pendingService);
       			}
		    }
			else {
				boolean emergency = sosState;

				String strlatitude = String.valueOf(latitude);
        		String strlongitude = String.valueOf(longitude);
        		String strspeed = String.valueOf(speed);
        		String strbatterylevel = String.valueOf(batterylevel);
        		String stremergency = String.valueOf(emergency);			    
        		String strcourse = String.valueOf(Course);
    			
            	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    			String strUTCFixTime = dateFormat.format(UTCFixTime);
    			
        		// Queued as a send_checkin record, with the fix time text given for both time
        		// fields. The emergency value is the SOS flag read when the thread started.
        		Model myvalue = new Model(strlatitude, strlongitude, stremergency,strspeed,strcourse,strbatterylevel,"send_checkin",strUTCFixTime,strUTCFixTime);
        		db.insertStatus(myvalue);
  		    }
	    }catch (Exception q) 
	    {
	    	boolean emergency = sosState;
	    	String strlatitude = String.valueOf(latitude);
    		String strlongitude = String.valueOf(longitude);
    		String strspeed = String.valueOf(speed);
    		String strbatterylevel = String.valueOf(batterylevel);
    		String stremergency = String.valueOf(emergency);
    		String strcourse = String.valueOf(Course);
    			
        	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String strUTCFixTime = dateFormat.format(UTCFixTime);
			
    		Model myvalue = new Model(strlatitude, strlongitude, stremergency,strspeed,strcourse,strbatterylevel,"send_checkin",strUTCFixTime,strUTCFixTime);
    		db.insertStatus(myvalue);
	    }
		}
		}).start();
	}
	
	/**
	 * Toggles between the two fragments created in onCreate; isMap records which one is shown, so
	 * each press swaps to the other.
	 */
	public void MapButtonClick() {
		
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();     
        if(isMap)
        {	
        	isMap = false;

        	ft.replace(R.id.fragmentContainer, fragmentTracking);
        }
        else
        {
        	isMap = true;

        	ft.replace(R.id.fragmentContainer, fragmentLocation);
        }
		ft.commit();
	}
	
	 /**
	  * Writes each fix into shared preferences as text. Those keys are the only location source
	  * the check-in and SOS paths read. Course is not written here.
	  */
	 public void onLocationChanged(Location location) {
	        
		    double latitude = location.getLatitude();
		    double longitude = location.getLongitude();
		    double currentSpeed = location.getSpeed();
		    long timestamp = location.getTime();
		    
		    
			String lat = Constants.ConvertDouble(latitude);
			SharedPrefs.setDefaultSharedPrefs(this, "key_latitude",lat);
			String longi = Constants.ConvertDouble(longitude);
			SharedPrefs.setDefaultSharedPrefs(this, "key_longitude",longi);
			String speed = Constants. ConvertDouble(currentSpeed);
			SharedPrefs.setDefaultSharedPrefs(this, "key_speed",speed);
			// The fix time in epoch milliseconds is stored under key_location_date, which
			// CheckInButtonClick reads back with ConvertLongFromString.
			String strLocationTimeStamp = Constants. ConvertLong(timestamp);
			SharedPrefs.setDefaultSharedPrefs(this, "key_location_date",strLocationTimeStamp);
			
			
			System.out.println("Emergency Values-----------  "+latitude+" "+longitude+" "+currentSpeed);
		
	    }


	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {

	    }

	    @Override
	    public void onProviderEnabled(String provider) {

	    }

	    @Override
	    public void onProviderDisabled(String provider) {

	    }
	    
	    /**
	     * Drives the SOS countdown. Ticks swap the button image to a number, and finishing turns
	     * on the emergency state.
	     */
	    public class MyCountDownTimer extends CountDownTimer {
        
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }
        
        @Override
        public void onFinish() {                             
           
           // The countdown image is replaced by the normal SOS image before the blinking animation
           // starts.
           int sdk = android.os.Build.VERSION.SDK_INT;
			if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.sos_drawable));
		     }
			else{
				imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.sos_drawable));
		     }
            
            //check if the emergency service is already running
            if(!Constants.isServiceRunning(MainActivity.this,EmergencyService.class)){
					
            	Intent emergencyIntent = new Intent(MainActivity.this, EmergencyService.class);
           		startService(emergencyIntent);
				
			}
            
            imageButtonSOS.startAnimation(animation);
            
            imageButtonCheckIn.setPressed(true);
            imageButtonCheckIn.setClickable(false);
			// The flag is persisted so that onCreate, onResume and the next SOS press all see the
			// emergency as active.
			SharedPrefs.setDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state", true);
			boolean enableEmergencyCall=SharedPrefs.getDefaultBooleanSharedPrefs(MainActivity.this,"key_enable_emergency_call");
			if(enableEmergencyCall)
			{
				if (PermissionManager.checkPermission(MainActivity.this, Manifest.permission.CALL_PHONE)) 
				{
					// The number comes from the fixed-item table. ACTION_CALL dials it at once and
					// needs CALL_PHONE, which is why the else branch asks for it.
					String phoneNo = db.GetFixItemText("key_emergency_telephone_number");
					 Intent callIntent = new Intent(Intent.ACTION_CALL);
					 callIntent.setData(Uri.parse("tel:"+phoneNo));
					 callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 startActivity(callIntent);
				} 
				else 
				{
					// Request code 123 makes onRequestPermissionsResult place the same call once
					// the permission is granted.
					PermissionManager.requestPermission(MainActivity.this, Manifest.permission.CALL_PHONE,123);
				}
			}
        }
        
        @Override
        public void onTick(long millisUntilFinished) {        
            // Whole seconds left, rounded down. For example, a tick with 11 500 ms left gives 11,
            // and the image shows the number one below that, so the display runs from ten down to
            // zero.
            long value = millisUntilFinished / 1000;

            if(value == 11){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.ten));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.ten));
			     }
            	
            
            } else if(value == 10){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.nine));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.nine));
			     }
            	
            
				
            } else if(value == 9){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.eight));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.eight));
			     }
            	
            	
            	
            } else if(value == 8){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.seven));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.seven));
			     }
            
            
            	
            } else if(value == 7){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.six));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.six));
			     }
            	
            	
            	
            } else if(value == 6){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.five));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.five));
			     }
            	
            
            
            	
            } else if(value == 5){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.four));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.four));
			     }
            	
            	
            	
            } else if(value == 4){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.three));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.three));
			     }
            	
            	
            	
            } else if(value == 3){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.two));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.two));
			     }
            	
            	
            	
            } else if(value == 2){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.one));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.one));
			     }
            	
            	
            	
            } else if(value == 1){
            	int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
				     imageButtonSOS.setBackgroundDrawable(getResources().getDrawable(R.drawable.zero));
			     }
				else{
					imageButtonSOS.setBackground(getResources().getDrawable(R.drawable.zero));
			     }
            
            }
        }
    }
	
	/**
	 * Stores the battery percentage in key_battery_level. The SOS and check-in handlers read it
	 * with Integer.parseInt.
	 */
	public  void getBatteryPercentage()   { 
		
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() 
        { 
             @Override 
             public void onReceive(Context context, Intent intent)     
            { 
                // Unregistering on the first broadcast limits each call to one reading. Because
                // ACTION_BATTERY_CHANGED is sticky, that reading normally arrives right after
                // registration.
                context.unregisterReceiver(this);    
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); 
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1); 
                int level = -1; 
                if (currentLevel >= 0 && scale > 0) {
                     // Scales the raw level to a percentage with integer division. For example,
                     // level 45 on a scale of 50 gives 4500 / 50 = 90. If either extra is missing,
                     // -1 is kept.
                     level = (currentLevel * 100) / scale; 
                     } 
                String battery = String.valueOf(level);
    			SharedPrefs.setDefaultSharedPrefs(context,"key_battery_level",battery);
            } 
        }; 
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
        this.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
   } 

	
	@Override
	protected void onResume() {
		super.onResume();		
		// Reapplies the stored SOS flag each time the screen returns, so the check-in button and
		// the blinking match it. timerHasStarted is not changed here.
		boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(MainActivity.this, "key_sos_state");
		if (!sosState) {							
			imageButtonCheckIn.setPressed(false);
			imageButtonCheckIn.setClickable(true);			
			
		}
		else {
			imageButtonCheckIn.setPressed(true);
			imageButtonCheckIn.setClickable(false);
			
			imageButtonSOS.startAnimation(animation);
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener from the fallback path; if onCreate never registered it, there is
		// nothing to remove.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String phoneNo = "";
        // Request codes match the requestPermission calls: 122 for location and 123 for the
        // emergency call.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	LoggerFile.getInstance(this);
                	LoggerFile.appendString("Marshmallow: Inside registration activity location Permission is ALLOW");
               } else {
                  LoggerFile.getInstance(this);
                  LoggerFile.appendString("Marshmallow:Inside registration activity location Permission is DENIED");
                }
                break;
            case 123:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	LoggerFile.getInstance(this);
                    LoggerFile.appendString("Marshmallow:  phone call Permission is ALLOW");
                    Log.d("allow permission", "allow permission");
                    // Permission is checked again before ACTION_CALL, and the number is read from
                    // the fixed-item table as in onFinish.
                    if (PermissionManager.checkPermission(this , Manifest.permission.CALL_PHONE)) 
					{
						 phoneNo = db.GetFixItemText("key_emergency_telephone_number");
						 Intent callIntent = new Intent(Intent.ACTION_CALL);
						 callIntent.setData(Uri.parse("tel:"+phoneNo));
						 callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 startActivity(callIntent);
	            	  
                    }
                } else {
                	LoggerFile.getInstance(this);
                	LoggerFile.appendString("Marshmallow: phone call Permission is DENIED");
                    
                }
                break;
        }
    }

  
}
