/*
 * Handles first-time sign-in for the tracker. The activity stores device details and the entered
 * credentials in shared preferences. On a register tap it authenticates through Processor, and a
 * non-null token leads to CompleteRegistration. That method registers the phone, seeds default
 * settings, schedules a near-immediate FixFrequencyAlarm broadcast, asks LocationProvider for a
 * location and opens MainActivity. Server replies arriving through serverResponse are routed to a
 * Handler, which clears the form when process 101 reports anything other than "true".
 */
package com.drarerix.vmtracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.constants.PermissionManager;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.receiver.FixFrequencyAlarm;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.drarerix.vmtracker.webservices.IServerResponse;
import com.drarerix.vmtracker.webservices.NetworkAvailablity;

import java.util.Timer;
import java.util.TimerTask;

public class RegistrationActivity extends Activity implements IServerResponse {
	EditText username;
	EditText password;
	ActionBar actionbar;
	DatabaseHelper db;
	private Typeface font;
	 private final String TAG = RegistrationActivity.class.getSimpleName();
	 ImageButton imbRegister;
	/**
	 * Static so the timer task, the handler and CompleteRegistration all reach the same dialog
	 * created in onCreate.
	 */
	public static ProgressDialog dialog;
	/**
	 * Assigned in onCreate; the Showloading timer task only dismisses the dialog while this is
	 * non-null.
	 */
	public static Activity registrationactivity = null;

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoggerFile.getInstance(RegistrationActivity.this);
		LoggerFile.appendString("inside RegistrationActivity..." +System.getProperty("line.separator"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration);
     	font = Typeface.createFromAsset(getAssets(),
					"HelveticaNeue-Regular.ttf");
		username = (EditText) findViewById(R.id.edt_Username);
			username.requestFocus();
		password = (EditText) findViewById(R.id.edt_Password);
		username.setTypeface(font);
		password.setTypeface(font);
     	db = new DatabaseHelper(RegistrationActivity.this);
     	String OSVersion =  android.os.Build.VERSION.RELEASE;

     	// OS version, model and manufacturer are written every time the screen is created, before
     	// any sign-in attempt.
     	SharedPrefs.setDefaultSharedPrefs(this, "key_osversion",OSVersion);
		registrationactivity = this;
     	String Name = Build.MODEL;
     	SharedPrefs.setDefaultSharedPrefs(this, "key_model_name",Name);
		String Manufacturer =  android.os.Build.MANUFACTURER;
		SharedPrefs.setDefaultSharedPrefs(this, "key_manufacturer",Manufacturer);
		// Relaxes StrictMode for this thread, so blocking work done inline in the click handler,
		// such as the Processor calls, is not flagged.
		try {
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//------Marshmallow Permission---------//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Android 6.0 and later coarse location is a runtime permission; request code 122
			// is matched again in onRequestPermissionsResult.
			boolean hasLocationPermission = PermissionManager.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (!hasLocationPermission || !hasLocationPermission) {
				PermissionManager.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION,122);
			}
		}
		//---------------//
		
		dialog = new ProgressDialog(this);
		dialog.setMessage("Please wait.......");
		// Not cancelable, so the back key cannot close it while registration runs; it closes
		// through the timer, dismiss calls or the handler.
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);

		imbRegister = (ImageButton) findViewById(R.id.imb_Register);
		imbRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoggerFile.getInstance(RegistrationActivity.this);
				LoggerFile.appendString("inside RegistrationActivity click on register button..." +System.getProperty("line.separator"));
				String user = username.getText().toString();
				String passwrd = password.getText().toString();
				
				// The URL, host and credentials are saved before validation, so they are stored
				// even when a field turns out to be empty.
				String Server_url = "https://api.tracker.example/Services/TrackerApp/Tracking/Tracking.asmx";
				SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"server_registraton_url", Server_url);
				SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"key_username", user);
				SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"key_password", passwrd);
				SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"key_server", "api.tracker.example");
					// The host literal always has a non-zero length, so only the two fields
					// decide. For example, user "a" with an empty password goes to the "fill all
					// required parameters" branch.
					if (user.length() != 0 && passwrd.length() != 0 && "api.tracker.example".length() != 0) {
				Showloading();
				String token=null;
				 // Authentication is only attempted with a network connection. Without one, token
				 // stays null and the user sees the same failure toast as for rejected
				 // credentials.
				 boolean isNetAvailable = NetworkAvailablity.chkStatus(RegistrationActivity.this);
					if (isNetAvailable) {
				 token = Processor.Authenticate(RegistrationActivity.this);}
				if (token != null){
					CompleteRegistration(token);
				}else{
					SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"register", "false");
					Toast.makeText(
									RegistrationActivity.this,
									"Registration failed. Please check the username and password and try again",
									Toast.LENGTH_SHORT).show();
					LoggerFile.getInstance(RegistrationActivity.this);
					LoggerFile.appendString("inside RegistrationActivity click on register button error Please fill all required parameters..." +System.getProperty("line.separator"));
						
				}}else{
					SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"register", "false");
					Toast.makeText(
							RegistrationActivity.this,
							"Please fill all required parameters",
							Toast.LENGTH_SHORT).show();
			
					LoggerFile.getInstance(RegistrationActivity.this);
					LoggerFile.appendString("inside RegistrationActivity click on register button error Please fill all required parameters..." +System.getProperty("line.separator"));
				}
				

			}
		});
	}

	/**
	 * Shows the progress dialog and hides it again after 2.5 seconds.
	 */
	private void Showloading(){
		dialog.show();
		
		try {
			final Timer t = new Timer();								

			TimerTask task = new TimerTask() {
				public void run() {
					if(registrationactivity!=null){
					if(dialog!=null&&dialog.isShowing()){
						dialog.dismiss();
					}}
				}
			};
			t.schedule(task, 2500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Registers the phone, initializes the settings, schedules the tracking
	 * alarm and opens the main screen once authentication has succeeded.
	 */

	private void CompleteRegistration(String token) {

		// RegisterPhone and InitializeSettings both run before their results are checked. So the
		// default settings are written to the database even when phone registration fails.
		try {
			if (token != null) {
				boolean registrationSuccess = Processor.RegisterPhone(this);
				boolean InitializationSuccess = InitializeSettings();
				if (registrationSuccess && InitializationSuccess) {
                   	db.updateSettingValues("is_first_time_hit", 123456, "false");
       				Intent alarmIntent = new Intent(RegistrationActivity.this, FixFrequencyAlarm.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(RegistrationActivity.this, 123, alarmIntent, 0);
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// Cancelling first removes any earlier pending broadcast matching this intent
					// and request code 123. That way only one alarm is pending after scheduling.
					alarmManager.cancel(pendingIntent);
					// A 100 ms offset makes the first FixFrequencyAlarm broadcast fire almost
					// immediately after registration.
					long time = 100;
					 // The call depends on the API level. Below 19 it uses set, 19 to 22 use
					 // setExact, and 23 and above use setExactAndAllowWhileIdle so the alarm can
					 // fire in Doze. For example, API 21 takes the setExact branch.
					 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
		        		   LoggerFile.getInstance(RegistrationActivity.this);
				           LoggerFile.appendString("inside Build.VERSION.SDK_INT < 23 AlarmManager setAlarm..." +System.getProperty("line.separator"));
		        		   if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
		        			   LoggerFile.getInstance(RegistrationActivity.this);
					           LoggerFile.appendString("inside Build.VERSION.SDK_INT >= 19 AlarmManager setAlarm..." +System.getProperty("line.separator"));
					            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
							} else{
								LoggerFile.getInstance(RegistrationActivity.this);
		           		   LoggerFile.appendString("inside else part of Build.VERSION.SDK_INT >= 19 AlarmManager setAlarm..." +System.getProperty("line.separator"));
					           alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time, pendingIntent);
							}
		           }else{
		        	    LoggerFile.getInstance(RegistrationActivity.this);
				           LoggerFile.appendString("inside else part of Build.VERSION.SDK_INT < 23 AlarmManager setAlarm..." +System.getProperty("line.separator"));
		        	   alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
						
		           }
					LoggerFile.getInstance(RegistrationActivity.this);
					LoggerFile.appendString("inside RegistrationActivity AlarmManager setAlarm..." +System.getProperty("line.separator"));
					// A failure while configuring or querying location is caught here, so it
					// cannot stop the navigation to MainActivity.
					try{
						LocationProvider locationProvider= LocationProvider.getInstance(this);
						locationProvider.configureIfNeeded(this);
						 locationProvider.getCurrentLocation();
					 }catch (Exception e){
						 e.printStackTrace();
					 }
					dialog.dismiss();
					// The flags are written before MainActivity starts. finish then removes this
					// screen from the back stack, so back does not return to the form.
					SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"reset", "false");
					
					SharedPrefs.setDefaultSharedPrefs(this,"register", "true");
					Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);

					startActivity(intent);
					finish();
				} else{
					// On this path the dialog is not dismissed here; the Showloading timer closes
					// it after its delay.
					SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"register", "false");
					Toast.makeText(
							RegistrationActivity.this,
							"Your Registration has failed, please check your details and try again",
							Toast.LENGTH_SHORT).show();}
			
				
			} else{
				// Clearing the stored URL and setting "register" to "false" leaves the app in the
				// unregistered state.
				dialog.dismiss();
				SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"server_registraton_url", "");
				SharedPrefs.setDefaultSharedPrefs(RegistrationActivity.this,"register", "false");
				Toast.makeText(
						RegistrationActivity.this,
						"Your Registration has failed, please check your details and try again",
						Toast.LENGTH_SHORT).show();}
			
		} catch (Exception ex) {
			// Any exception from the Processor calls, database updates or alarm scheduling lands
			// here. The "register" flag is left as it was.
			System.out.println("sessionId" + ex.toString());
			dialog.dismiss();
			Toast.makeText(RegistrationActivity.this,
					"Something went wrong. Please try again later",
					Toast.LENGTH_SHORT).show();
		
		}
	}

	@Override
	public void serverResponse(String result, int process_id) {
		// The reply is handed to _handlerr, with the process id in arg2 and the reply text in obj,
		// so the UI work happens on the handler's thread.
		Message msg = new Message();
		msg.arg2 = process_id;
		msg.obj = result;
		_handlerr.sendMessage(msg);
		
		Log.d("VMTracker", "Response for Register Activity................................ " + result);
	}
	
	/**
	 * Writes local defaults first: tracking on, a 15 min frequency, a 60 sec emergency send
	 * frequency and an emergency number. It then asks the server for app settings.
	 */
	private boolean InitializeSettings() {
			SharedPrefs.setDefaultBooleanSharedPrefs(this,
					"key_tracking_onoff_new", true);
			db.updateSettingValues("frequency",
					2,
					"15 min");
		
		db.updateSettingValues("key_emergency_send_frequency",
				3,
				"60 sec");
		db.updateSettingValues("key_emergency_telephone_number",
				0,"112");
		// The result depends only on FetchAppSettings; the database writes above do not affect it.
		boolean success = Processor.FetchAppSettings(this);
		return success;
		
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	
	/*
	 * handler to show error
	 */

	private Handler _handlerr = new Handler() {
		// Only process id 101 is handled; any other id is ignored.
		public void dispatchMessage(Message msg) {
			int process_id = msg.arg2;
			String res=(String) msg.obj;
			switch (process_id) {
			case 101:
				try {
					// Any reply other than "true" counts as a failure. A null reply throws a
					// NullPointerException, caught below, which still closes the dialog and clears
					// the stored URL but leaves the fields filled.
					if (!res.equals("true")) {
					if (dialog != null) {
						dialog.dismiss();
						dialog.cancel();
					}
					username.setText("");
					password.setText("");
					SharedPrefs.setDefaultSharedPrefs(
							RegistrationActivity.this,
							"server_registraton_url", "");
					Toast.makeText(
							RegistrationActivity.this,
							"Your Registration not done successfully plz. try again",
							Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					if (dialog != null) {
						dialog.dismiss();
						dialog.cancel();
					}
					SharedPrefs.setDefaultSharedPrefs(
							RegistrationActivity.this,
							"server_registraton_url", "");
				}
				break;
			default:
				break;
			}
		}
	};
	public void clearInputs() {
         // Posted to the UI thread because the toast and EditText updates must run there, wherever
         // this method is called from.
         this.runOnUiThread(new Runnable() {
			  public void run() {
				  Toast.makeText(RegistrationActivity.this,
							"Somthing went wrong Please Try again Later",
							Toast.LENGTH_SHORT).show();
					SharedPrefs.setDefaultSharedPrefs(
							RegistrationActivity.this,
							"server_registraton_url", ""); 
					username.setText("");
					password.setText("");
		}
	});
	}

	//===================Marshmallow Permission Event=============//
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 122:
				// An empty grantResults array is treated as denied, the same as an explicit
				// refusal; either way the outcome is only logged.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LoggerFile.getInstance(RegistrationActivity.this);
					LoggerFile.appendString("Marshmallow: Inside registration activity location Permission is ALLOW");
				}else{
					LoggerFile.getInstance(RegistrationActivity.this);
					LoggerFile.appendString("Marshmallow:Inside registration activity location Permission is DENIED");
				}
				break;
		}
	}
}
