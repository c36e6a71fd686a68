/*
 * Keeps one process-wide source of fused location fixes from Google Play services.
 * configureIfNeeded does its work only on the first call. It picks the update interval from the
 * SOS flag and a stored frequency text. Then, if both location permissions are granted, it
 * connects a GoogleApiClient whose connect callback starts the updates. Each fix overwrites a
 * static latest location, which getCurrentLocation returns and, when present, copies into the
 * preferences LocationActivity reads; all of this state is static, so every caller shares it.
 */
package com.drarerix.vmtracker;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.drarerix.vmtracker.constants.Constants;
import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.constants.PermissionManager;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;

public class LocationProvider {
    /**
     * Set on the first configureIfNeeded call and never reset, which is what makes later calls
     * skip configuration; it is also the context used for the permission checks and the API
     * client.
     */
    private static Context context = null;
    private static LocationProvider instance = null;
  
    private static Location currentLocation;
    static DatabaseHelper db;
    public static long ONE_MINUTE = 60 * 1000;
    /**
     * Update interval in milliseconds; it starts at five minutes (300000) and is replaced during
     * configuration, before the location request is built from it.
     */
    public static long TIME_INTERVAL = 5 * ONE_MINUTE;
    /**
     * Context from the latest getInstance call, used for logging and for the preference writes in
     * getCurrentLocation.
     */
    private static Context mContext;
    private LocationProvider () {

    }


    /**
     * Creates the instance lazily and records ctx in mContext on every call, so getCurrentLocation
     * writes through whichever context asked last.
     */
    public static LocationProvider getInstance (Context ctx) {
        if (instance == null) {
            instance = new LocationProvider();
        }
        
        LoggerFile.getInstance(ctx);
        LoggerFile.appendString("Inside LocationProvider getInstance"+System.getProperty("line.separator"));
        mContext = ctx;
        return instance;
    }


    public void configureIfNeeded (Context ctx) 
    {
    	if (LocationProvider.context == null) 
    	{
    		LocationProvider.context = ctx;
    		
    		LoggerFile.getInstance(ctx);
    		LoggerFile.appendString("Inside LocationProvider configureIfNeeded"+System.getProperty("line.separator"));
			boolean sosState = SharedPrefs.getDefaultBooleanSharedPrefs(ctx, "key_sos_state");
			LoggerFile.getInstance(ctx);
	    	LoggerFile.appendString("Inside Emergency Service sosState is: "+" "+sosState+System.getProperty("line.separator"));
			 
	    	// In SOS mode the stored emergency frequency is read as seconds. The default of 15
	    	// stays if the lookup or the split throws, for example when the text has no space and
	    	// substring gets an end index of -1.
	    	if(sosState)
			 {
				String newfreq ="15";
				try 
				{
					if (db == null)
					{
						db = new DatabaseHelper(ctx);
					}
					String fixfreq = db.GetFixItemText("key_emergency_send_frequency");
					System.out.println("LocationProvider----KEY_EMERGENCY_SEND_FREQUENCY-- "+fixfreq);
					LoggerFile.getInstance(ctx);
					LoggerFile.appendString("Inside LocationProvider  KEY_EMERGENCY_SEND_FREQUENCY-- "+fixfreq+System.getProperty("line.separator"));
					newfreq = fixfreq.substring(0, fixfreq.indexOf(' '));
				    
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Parsing sits outside the try, so a non-numeric prefix throws from this method.
				// The interval is the seconds times 1000, less 100 ms: the text "30 s" gives 30000
				// - 100 = 29900.
				long freq = Long.parseLong(newfreq);
				TIME_INTERVAL = freq*1000;	
				TIME_INTERVAL= TIME_INTERVAL-(100);
			 }
			 else
			 {
				// Otherwise the frequency text is read as minutes, with 12 taken as hours. "5 min"
				// gives 300000 - 30000 = 270000 ms, and "12 h" gives 43200000 - 30000 = 43170000
				// ms. Any exception here leaves the previous interval in place.
				try
				{
					db = new DatabaseHelper(ctx);
					String fixfreq = db.GetFixItemText("frequency");
					String newfreq = fixfreq.substring(0, fixfreq.indexOf(' '));	
					long freq = Long.parseLong(newfreq);
					if(freq==12)
					{
						TIME_INTERVAL=freq*60*ONE_MINUTE;
					}
					else
					{
						TIME_INTERVAL=freq*ONE_MINUTE;
					}
					LoggerFile.getInstance(ctx);
					LoggerFile.appendString("current time interval"+TIME_INTERVAL+System.getProperty("line.separator"));
					TIME_INTERVAL= TIME_INTERVAL-(30000);
					LoggerFile.getInstance(ctx);
				    LoggerFile.appendString("updated time interval"+TIME_INTERVAL+System.getProperty("line.separator"));
    		    			
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			 }
    			
    		 // Updates start only with both permissions; otherwise a toast is shown, and because
    		 // context is already set, later calls will not try again.
    		 if((PermissionManager.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) && (PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))) 
    		 {
    			 configureLocationUpdates();
    		 }
    		 else
    		 {
    			   	Toast.makeText(context,"You Don't Have permission for location access please go to app settings and provide permission for location access",Toast.LENGTH_LONG).show();
    			  
    		 }
    		   	
    	}
    }


    /**
     * The request is started from onConnected because connect() returns before the client is
     * connected, and updates can only be requested on a connected client.
     */
    private    void configureLocationUpdates () {
        final LocationRequest locationRequest = createLocationRequest();
        
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected (Bundle bundle) {
                startLocationUpdates(googleApiClient, locationRequest);
            }

            @Override
            public void onConnectionSuspended (int i) {
            }
        });
        
        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed (ConnectionResult connectionResult) {
            }
        });
        googleApiClient.connect();
    }
    
    /**
     * Reads TIME_INTERVAL at call time, so it carries the value configureIfNeeded computed just
     * before.
     */
    private static LocationRequest createLocationRequest () {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(TIME_INTERVAL);

        return locationRequest;
    }

    /**
     * The listener only stores each fix in the static currentLocation; it notifies no other code.
     */
    private    static void startLocationUpdates (GoogleApiClient client, final LocationRequest request) 
    {   	 
    	LocationServices.FusedLocationApi.requestLocationUpdates(client, request, new LocationListener() {
            @Override
            
			public void onLocationChanged (Location location)  {
                currentLocation = location;
            }
        });
    }
    
    /**
     * Returns the latest fused fix, or null before the first one arrives. When a fix exists, it is
     * also written to shared preferences through the Constants converters: latitude, longitude,
     * speed and fix time.
     */
    public Location getCurrentLocation () 
    {
       	LoggerFile.getInstance(mContext);
       	LoggerFile.appendString("Inside getCurrentLocation "+System.getProperty("line.separator"));
		if(currentLocation != null)
		{
			double latitude = currentLocation.getLatitude();
			double longitude = currentLocation.getLongitude();
			double currentSpeed = currentLocation.getSpeed();
			long timestamp= currentLocation.getTime();
			
			LoggerFile.getInstance(mContext);
       		LoggerFile.appendString("Inside getCurrentLocation latitude...."+" "+latitude+System.getProperty("line.separator"));
       		LoggerFile.getInstance(mContext);
       		LoggerFile.appendString("Inside getCurrentLocation longitude...."+longitude+System.getProperty("line.separator"));
       		LoggerFile.getInstance(mContext);
       		LoggerFile.appendString("Inside getCurrentLocation currentSpeed "+currentSpeed+System.getProperty("line.separator"));
       	
       		String strLatitude = Constants.ConvertDouble(latitude);
			SharedPrefs.setDefaultSharedPrefs(mContext,"key_latitude", strLatitude);
			
			LoggerFile.getInstance(mContext);
       		LoggerFile.appendString("Inside getCurrentLocation KEY_LATITUDE...."+" "+strLatitude+System.getProperty("line.separator"));
			
       		String strLongitude = Constants.ConvertDouble(longitude);
			SharedPrefs.setDefaultSharedPrefs(mContext,"key_longitude", strLongitude);
			
			LoggerFile.getInstance(mContext);
       		LoggerFile.appendString("Inside getCurrentLocation KEY_LONGITUDE...."+" "+strLongitude+System.getProperty("line.separator"));
			
       		String strSpeed = Constants.ConvertDouble(currentSpeed);
			SharedPrefs.setDefaultSharedPrefs(mContext,"key_speed", strSpeed);
			
			
			LoggerFile.getInstance(mContext);
       		LoggerFile.appendString("Inside getCurrentLocation KEY_SPEED...."+" "+strSpeed+System.getProperty("line.separator"));
			
			String strLocationTimeStamp=Constants.ConvertLong(timestamp);
			SharedPrefs.setDefaultSharedPrefs(mContext,"key_location_date", strLocationTimeStamp);
			
			System.out.println("Emergency Values-----------  "+ latitude +" "+ longitude+ " " +currentSpeed);	            
      	}
      
      return currentLocation;
    }
}
