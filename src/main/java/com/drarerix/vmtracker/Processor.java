/*
 * Talks to the tracking server over HTTPS with OkHttp and Gson, reading the server address,
 * credentials and token from shared preferences. Authenticate obtains a ticket and stores it under
 * key_Token. RegisterPhone, FetchAppSettings and ProcessLocationCheckIn send that stored ticket as
 * the Authorization header, so a ticket should be stored before they run. Every method makes its
 * call synchronously on the calling thread and reports failure through a null or false return.
 * Only the check-in re-authenticates by itself, after a 401.
 */
package com.drarerix.vmtracker;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.model.CustomerVoyageTrackerSettings;
import com.drarerix.vmtracker.model.LocationCheckIn;
import com.drarerix.vmtracker.model.Register;
import com.drarerix.vmtracker.model.Token;
import com.drarerix.vmtracker.model.TrackingPosition;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.Date;

public class Processor {

	 /**
	  * Requests a ticket with a GET whose query carries the URL-encoded username and password.
	  * Returns null when the call throws, when the body is not a JSON array of tokens, or when the
	  * array is empty. Otherwise the first token's ticket is returned and also saved under
	  * key_Token for the other requests.
	  */
	 public static String Authenticate(Context context) 
	 {
		String token=null;
		String username=SharedPrefs.getDefaultSharedPrefs(context, "key_username");
		String password=SharedPrefs.getDefaultSharedPrefs(context,"key_password");
		String serverurl=SharedPrefs.getDefaultSharedPrefs(context, "key_server");
		String responseBody="";
		try
		{
	        OkHttpClient client = new OkHttpClient();
	        String url="https://"+serverurl+"/Authentication?username="+URLEncoder.encode(String.valueOf(username), "UTF-8")+"&password="+URLEncoder.encode(String.valueOf(password), "UTF-8");
	        Request request = new Request.Builder().url(url).build();
	        Response response = client.newCall(request).execute();
	        responseBody = response.body().string();
		}
		catch(Exception ex)
		{
			return token;
		}
		
		Gson gson = new Gson();
		Token[] tkns;
		try
		{
			tkns = gson.fromJson(responseBody, Token[].class);
		}
		catch(JsonParseException ex)
		{
			return token;
		}
				
		if(tkns != null && tkns.length > 0)
		{
			Token tkn= tkns[0];
			SharedPrefs.setDefaultSharedPrefs(context, "key_Token", tkn.ticket);
			token=tkn.ticket;
		}
				
		return token;
	 }
	 
	 /**
	  * Posts the device details and credentials as JSON, authorised by the stored ticket. The
	  * result is the HTTP success flag; any exception along the way leaves it false.
	  */
	 public static boolean RegisterPhone(Context context)
	 {
		 String username=SharedPrefs.getDefaultSharedPrefs(context, "key_username"); 
		 String password=SharedPrefs.getDefaultSharedPrefs(context,"key_password");
		 String serverurl=SharedPrefs.getDefaultSharedPrefs(context, "key_server");
		 String token=SharedPrefs.getDefaultSharedPrefs(context, "key_Token");
		
		 boolean result=false;
		 try
			{
		        OkHttpClient client = new OkHttpClient();
		        String url="https://"+serverurl+"/v1.0/Tracking/Devices/Register";
		        
		        Register register = new Register();
		        register.DeviceID=SharedPrefs.getDefaultSharedPrefs(context, "key_device_id"); 
		        register.Manufacturer=SharedPrefs.getDefaultSharedPrefs(context,"key_manufacturer");
		        register.Name=SharedPrefs.getDefaultSharedPrefs(context,"key_model_name");
		        register.OSVersion=SharedPrefs.getDefaultSharedPrefs(context,"key_osversion");
		        register.Password=password;
		        register.UserName=username;
		        
		        Gson gson = new Gson();
		        String registerJSON=gson.toJson(register);
		        
		        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		        RequestBody body = RequestBody.create(JSON, registerJSON);
		        
		        Request request = new Request.Builder()
		        										.url(url)
		        										.addHeader("Authorization", token)
		        										.addHeader("content-type", "application/json; charset=utf-8")
		        										.post(body).build();
		      
		        
		        Response response = client.newCall(request).execute();
		        // Reads the body to its end so that the response is consumed before it is dropped.
		        response.body().string();
		        result=response.isSuccessful();
			}
			catch(Exception ex)
			{
			}
		 
		 	return result;
	 }
	 
	 
	 /**
	  * Fetches the app settings and applies only the first entry: the emergency-call switch goes
	  * to shared preferences and the emergency number goes to the database. Returns false on a
	  * failed call, on a body that is not a JSON array, or on an empty array.
	  */
	 public static boolean FetchAppSettings(Context context)
	 {
		  CustomerVoyageTrackerSettings[] settings = null;
		  String serverurl=SharedPrefs.getDefaultSharedPrefs(context, "key_server");
		  String token=SharedPrefs.getDefaultSharedPrefs(context, "key_Token");
		  String responseBody;
		  boolean result=false;
		  try
			{
		        OkHttpClient client = new OkHttpClient();
		        String url="https://"+serverurl+"/v1.1/Settings/Apps/VoyageTracker";
		        Request request = new Request.Builder()
		        										.url(url)
		        										.addHeader("Authorization", token)
		        										.build();
		        
		        Response response = client.newCall(request).execute();
		        responseBody = response.body().string();
		        
			}
			catch(Exception ex)
			{
				return result;
			}
			
			Gson gson = new Gson();
			try
			{
				settings = gson.fromJson(responseBody, CustomerVoyageTrackerSettings[].class);
			}
			catch(JsonParseException ex)
			{
				return result;
			}
		    
		    if(settings != null && settings.length > 0)
			{
		    	CustomerVoyageTrackerSettings setting= settings[0];
		    	
		    	DatabaseHelper db =  new DatabaseHelper(context);
		    	SharedPrefs.setDefaultBooleanSharedPrefs(context,"key_enable_emergency_call", setting.SOSCallEnabled);
		    	db.updateSettingValues("key_emergency_telephone_number", 0 , setting.SOSCallNumber);
		    	result=true;
			}
			else
			{
				result=false;
			}
		  
		  return result;
	 }
	 
	 /**
	  * Posts one position report, built from the given values and the stored device id, and
	  * returns true when the first response or the single retry succeeds. Any exception, including
	  * one from the re-authentication, makes the result false.
	  */
	 public static boolean  ProcessLocationCheckIn(Context context,boolean userActivated,boolean isEmergency,double latitude,double longitude,double speed,int batterylevel,Date now,double Course)
	 {
		 String deviceID=SharedPrefs.getDefaultSharedPrefs(context, "key_device_id"); 
		 String serverurl=SharedPrefs.getDefaultSharedPrefs(context, "key_server");
		 String token=SharedPrefs.getDefaultSharedPrefs(context, "key_Token");
		
		 boolean result=false;
		 
		 try
			{
		        OkHttpClient client = new OkHttpClient();
		        String url="https://"+serverurl+"/v1.0/Tracking/Devices/CheckIns";
		        
		        LocationCheckIn checkIn = new LocationCheckIn();
		        checkIn.DeviceID=deviceID;
		        // The same instant is set on the check-in and on its tracking position.
		        checkIn.TimeStamp=now;
		        checkIn.UserActivated=userActivated;
		        
		        TrackingPosition tracking = new TrackingPosition();
		        
		        tracking.BatteryLevel=batterylevel;
		        tracking.Course=Course;		        
		        tracking.Emergency=isEmergency;
		        tracking.Latitude=latitude;
		        tracking.Longitude=longitude;
		        tracking.Speed=speed;
		        tracking.TimeStamp=now;		        
		        
		        checkIn.TrackingPosition=tracking;
		        
		        Gson gson = new Gson();
		        String checkInJSON=gson.toJson(checkIn);
		        
		        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		        RequestBody body = RequestBody.create(JSON, checkInJSON);
		        
		        
		        
		        Request request = new Request.Builder()
		        										.url(url)
		        										.addHeader("Authorization", token)
		        										.addHeader("content-type", "application/json; charset=utf-8")
		        										.post(body).build();
		      
		        
		        Response response = client.newCall(request).execute();
		        if(response.isSuccessful())
		        {
		        	result=true;
		        }
		        else if(response.code()==401)
		        {
		        	//Session out. Re-authenticate
		        	response.body().close();
		        	// Authenticate overwrites key_Token, so later requests use the new ticket too;
		        	// the same body is reused for one retry, and a second 401 is not retried.
		        	token=Authenticate(context);
		        	request = new Request.Builder()
				    								.url(url)
				    								.addHeader("Authorization", token)
				    								.addHeader("content-type", "application/json; charset=utf-8")
				    								.post(body).build();
				    
		        	response = client.newCall(request).execute();
		        	if(response.isSuccessful())
			        {
			        	result=true;
			        }
		        }
		        
		        // The final response, first or retried, is read out here before returning.
		        response.body().string();
			}
			catch(Exception ex)
			{
				result=false;
			}
		 
		 	return result;
	 }
}
