/*
 * Shows whether background tracking is on, the latest coordinates and a reverse-geocoded address,
 * and lets the user switch tracking on and off. onCreateView reads the "key_tracking_onoff_new"
 * preference, shows an initial fix, and, when tracking is on and location permissions are held,
 * listens for provider updates. Every fix, whether passed in directly or delivered by the
 * provider, goes through onLocationChanged, which stores it in shared preferences and hands it to
 * DisplayLocation. DisplayLocation starts FetchAddressIntentService, whose reply comes back
 * through AddressResultReceiver to displayAddressOutput. TrackingClick flips the same preference
 * and schedules or cancels the FixFrequencyAlarm broadcast.
 */
package com.drarerix.vmtracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drarerix.vmtracker.constants.Constants;
import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.constants.PermissionManager;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.receiver.FixFrequencyAlarm;
import com.drarerix.vmtracker.services.FetchAddressIntentService;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.drarerix.vmtracker.webservices.IServerResponse;

import org.json.JSONObject;

public class TrackingActivity extends Fragment implements IServerResponse, LocationListener {
    ImageButton imageButtonTracking;

    DatabaseHelper db;

    private TextView TextViewTrackingStatus;
    private TextView TextViewLatitude;
    private TextView TextViewLongitude;
    private TextView TextViewAddress;
    private TextView TextViewCity;
    private TextView TextViewState;
    private TextView TextViewCountry;

    LocationManager locationManager;
    int count = 0;

    boolean mBooleanIsPressed = false;

    /**
     * Fix taken from LocationProvider when the view is created; may stay null if that provider has
     * none yet.
     */
    Location currentLocation = null;

    public static Activity trackingactivity = null;

    private final String TAG = "TrackingActivity";

    /**
     * Created in onCreateView before any fix is shown, because each call to startIntentService
     * puts this receiver into the service intent.
     */
    private AddressResultReceiver mResultReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tracking, container, false);

        boolean Booltrack = SharedPrefs.getDefaultBooleanSharedPrefs(getActivity(), "key_tracking_onoff_new");

        // Built on the main thread, so the Handler posts address replies to the main looper and
        // onReceiveResult may touch the text views.
        mResultReceiver = new AddressResultReceiver(new Handler());

        TextViewTrackingStatus = (TextView) rootView.findViewById(R.id.txt_Track_Status);
        TextViewLatitude = (TextView) rootView.findViewById(R.id.txt_Latitude);
        TextViewLongitude = (TextView) rootView.findViewById(R.id.txt_Longitude);
        TextViewAddress = (TextView) rootView.findViewById(R.id.txt_Address);
        TextViewCity = (TextView) rootView.findViewById(R.id.txt_City);
        TextViewState = (TextView) rootView.findViewById(R.id.txt_State);
        TextViewCountry = (TextView) rootView.findViewById(R.id.txt_Country);

        imageButtonTracking = (ImageButton) rootView.findViewById(R.id.button_Tracking);
        imageButtonTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingClick();
            }
        });

        // Must run after the text views are looked up above, since it writes to all of them.
        PrePopulateFields();

        // Kept for onRequestPermissionsResult, which reads the emergency number from it; onResume
        // replaces it with a new instance.
        db = new DatabaseHelper(getActivity());
        // Overwrites "key_course" with "0.1" every time the view is created.
        SharedPrefs.setDefaultSharedPrefs(getActivity(), "key_course", "0.1");

        // Lifts StrictMode thread checks on the calling thread, so disk or network work on the
        // main thread is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        LoggerFile.getInstance(getActivity());
        LoggerFile.appendString("Inside TrackingActivity..." + System.getProperty("line.separator"));

        // Function for turning gps on
        Constants.turnGPSOn(getActivity());

        // This is for getting access to Locationmanager class
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Get the current location from the location provider
        currentLocation = LocationProvider.getInstance(getActivity()).getCurrentLocation();

        // Runs whatever the tracking flag, so a known fix is shown and stored even while tracking
        // is off.
        if (currentLocation != null) {
            onLocationChanged(currentLocation);
        }

        // Only with tracking on does the fragment ask the platform for a last known fix and
        // register for updates.
        if (Booltrack) {


            LoggerFile.getInstance(getActivity());
            LoggerFile.appendString("Inside TrackingActivity getCurrentLocation is null.... " + System.getProperty("line.separator"));

            LoggerFile.getInstance(getActivity());
            LoggerFile.appendString("fetching TrackingActivity location from previous method.... " + System.getProperty("line.separator"));

            if (PermissionManager.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    PermissionManager.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                Criteria criteria = new Criteria();
                // An empty Criteria accepts any provider, and enabledOnly true limits the choice
                // to enabled ones; with none enabled this returns null, which both uses below
                // guard against.
                String provider = locationManager.getBestProvider(criteria, true);

                Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    onLocationChanged(location);
                }

                try {
                    getBatteryPercentage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (provider != null) {
                    // Asks for a fix at most every 20000 ms with no minimum distance, delivered to
                    // onLocationChanged; onDestroyView removes this registration.
                    locationManager.requestLocationUpdates(provider, 20000, 0, this);
                }
            } else {
                Toast.makeText(getActivity(), "You Don't Have permission for location access please go to app settings and provide permission for location access", Toast.LENGTH_LONG).show();
            }
        }
        // Runs whatever the tracking flag, so the stored battery level is refreshed each time the
        // view is created.
        getBatteryPercentage();

        return rootView;
    }

    /**
     * Colours the status green when tracking is on and red when it is off, and blanks every
     * location field so no value shows until a fix or address arrives.
     */
    public void PrePopulateFields() {

        boolean Booltrack = SharedPrefs.getDefaultBooleanSharedPrefs(getActivity(), "key_tracking_onoff_new");

        if (Booltrack) {
            TextViewTrackingStatus.setText("Tracking Enabled");
            TextViewTrackingStatus.setTextColor(Color.rgb(0, 190, 4));
        } else {
            TextViewTrackingStatus.setText("Tracking Disabled");
            TextViewTrackingStatus.setTextColor(Color.rgb(188, 50, 32));
        }

        TextViewLatitude.setText("");
        TextViewLongitude.setText("");
        TextViewAddress.setText("");
        TextViewCity.setText("");
        TextViewState.setText("");
        TextViewCountry.setText("");
    }

    /**
     * Flips the tracking preference and keeps the button, status text and alarm in step with it.
     */
    public void TrackingClick() {

        boolean Booltrack = SharedPrefs.getDefaultBooleanSharedPrefs(getActivity(), "key_tracking_onoff_new");


        if (!Booltrack) {
            SharedPrefs.setDefaultBooleanSharedPrefs(getActivity(), "key_tracking_onoff_new", true);
            imageButtonTracking.setImageResource(R.drawable.tracking_on);
            TextViewTrackingStatus.setText("Tracking Enabled");
            TextViewTrackingStatus.setTextColor(Color.rgb(0, 190, 4));


            try {

                // Delay in milliseconds before the alarm fires; with 100 the broadcast is due
                // about 0.1 s after the click.
                long repeatTime = 100;

                Intent intent = new Intent(getActivity(), FixFrequencyAlarm.class);
                // Request code 123 and the same FixFrequencyAlarm intent are used in both
                // branches, so the PendingIntent built here matches the one built when disabling,
                // and cancel finds it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 123, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);
                // Clears any pending alarm first, so a repeated enable leaves a single scheduled
                // broadcast.
                alarmManager.cancel(pendingIntent);

                // Both pre-M branches call set with the same arguments; from M on,
                // setExactAndAllowWhileIdle is used so the alarm can still fire while the device
                // is idle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    LoggerFile.getInstance(getActivity());
                    LoggerFile.appendString("inside Build.VERSION.SDK_INT < 23 AlarmManager setAlarm..." + System.getProperty("line.separator"));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        LoggerFile.getInstance(getActivity());
                        LoggerFile.appendString("inside Build.VERSION.SDK_INT >= 19 AlarmManager setAlarm..." + System.getProperty("line.separator"));
                        alarmManager.set(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + repeatTime, pendingIntent);
                        LoggerFile.getInstance(getActivity());
                        LoggerFile.appendString("inside setting adapter setting alarm for samsung others" + System.getProperty("line.separator"));

                    } else {
                        LoggerFile.getInstance(getActivity());
                        LoggerFile.appendString("inside else part of Build.VERSION.SDK_INT >= 19 AlarmManager setAlarm..." + System.getProperty("line.separator"));
                        alarmManager.set(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + repeatTime, pendingIntent);

                    }
                } else {
                    LoggerFile.getInstance(getActivity());
                    LoggerFile.appendString("inside else part of Build.VERSION.SDK_INT < 23 AlarmManager setAlarm..." + System.getProperty("line.separator"));
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + repeatTime, pendingIntent);
                }

                try {


                    // Prepares the shared provider and asks for a fix; the returned location is
                    // not used here.
                    LocationProvider locationProvider = LocationProvider.getInstance(getActivity());
                    locationProvider.configureIfNeeded(getActivity());
                    locationProvider.getCurrentLocation();


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } else {
            // Disabling only cancels the alarm; updates registered in onCreateView continue until
            // the view is destroyed.
            SharedPrefs.setDefaultBooleanSharedPrefs(getActivity(), "key_tracking_onoff_new", false);
            imageButtonTracking.setImageResource(R.drawable.tracking_off);
            TextViewTrackingStatus.setText("Tracking Disabled");
            TextViewTrackingStatus.setTextColor(Color.rgb(188, 50, 32));


            try {

                Intent intent = new Intent(getActivity(), FixFrequencyAlarm.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 123, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);

                alarmManager.cancel(pendingIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * state at once; the receiver then stores it as a percentage under "key_battery_level".
     */
    private void getBatteryPercentage() {

        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on first delivery, so each call stores a single reading and leaves
                // no receiver behind.
                context.unregisterReceiver(this);
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = -1;
                // Level is -1 when either extra is missing or the scale is zero; otherwise integer
                // division truncates, e.g. level 1 with scale 3 gives 33, and 45 with scale 50
                // gives 90.
                if (currentLevel >= 0 && scale > 0) {
                    level = (currentLevel * 100) / scale;
                }
                String battery = String.valueOf(level);
                SharedPrefs.setDefaultSharedPrefs(getActivity(), "key_battery_level", battery);
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getActivity().registerReceiver(batteryLevelReceiver, batteryLevelFilter);

    }


    @Override
    public void onResume() {
        super.onResume();


        // Sets the button image from the stored flag each time the fragment resumes, because
        // onCreateView never sets it.
        boolean Booltrack = SharedPrefs.getDefaultBooleanSharedPrefs(getActivity(), "key_tracking_onoff_new");
        //Set Image resource
        if (Booltrack) {
            imageButtonTracking.setImageResource(R.drawable.tracking_on);
        } else {
            imageButtonTracking.setImageResource(R.drawable.tracking_off);
        }

        db = new DatabaseHelper(getActivity());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops provider callbacks once the views are gone, so later fixes do not write to
        // destroyed text views.
        locationManager.removeUpdates(this);
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    private void startIntentService(Location mLastLocation) {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", mLastLocation);

        // Start the service.
        getActivity().startService(intent);
    }


    // Response from Web Services

    Handler _handlerr = new Handler() {

        // Overrides dispatchMessage, so every message is handled here rather than passed to
        // handleMessage; arg2 holds the process id set in serverResponse.
        @Override
        public void dispatchMessage(Message msg) {

            // In the 104 case a null result makes equals throw, which the empty catch swallows.
            String result = (String) msg.obj;

            switch (msg.arg2) {

                case 103:
                    try {
                        JSONObject object = new JSONObject(result);

                    } catch (Exception e) {

                    }
                    break;
                case 104:

                    try {
                        if (result.equals("true")) {


                        }
                    } catch (Exception e) {

                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Wraps the response in a Message and posts it to _handlerr, so the switch runs on that
     * handler's thread instead of the caller's.
     */
    @Override
    public void serverResponse(String response, int processid) {
        Message msg = new Message();
        msg.arg2 = processid;
        msg.obj = response;
        _handlerr.sendMessage(msg);

        Log.d("VMTracking", "Response for Location Activity................................ " + response);
    }

    @Override
    public void onLocationChanged(Location location) {
        try {

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double speed = location.getSpeed();
            long locationTime = location.getTime();

            String str_Latitude = Constants.ConvertDouble(latitude);
            SharedPrefs.setDefaultSharedPrefs(getActivity(), "key_latitude", str_Latitude);
            String str_Longitude = Constants.ConvertDouble(longitude);
            SharedPrefs.setDefaultSharedPrefs(getActivity(), "key_longitude", str_Longitude);
            String str_Speed = Constants.ConvertDouble(speed);
            SharedPrefs.setDefaultSharedPrefs(getActivity(), "key_speed", str_Speed);

            String strLocationTimeStamp = Constants.ConvertLong(locationTime);

            SharedPrefs.setDefaultSharedPrefs(getActivity(), "key_location_date", strLocationTimeStamp);


            System.out.println("Emergency Values-----------  " + latitude + " " + longitude + " " + speed);
            DisplayLocation(location);

        } catch (Exception ex) {

        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Shows the coordinates and starts one address lookup per fix, so with tracking on a lookup
     * can run as often as every 20 seconds.
     */
    private void DisplayLocation(Location location) {
        try {

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            String str_Latitude = Constants.ConvertDouble(latitude);
            TextViewLatitude.setText(str_Latitude);
            String str_Longitude = Constants.ConvertDouble(longitude);
            TextViewLongitude.setText(str_Longitude);

            startIntentService(location);

        } catch (Exception ex) {

        }
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {
        /**
         * The handler given here decides the thread on which onReceiveResult runs.
         */
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and updates the address fields.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            try {
                // Display the address string or an error message sent from the intent service.
                String mAddressOutput = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");

                // Any failure, such as missing result data, is swallowed, so the address fields
                // keep their previous text.
                displayAddressOutput(mAddressOutput);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Expects the reply as address, city, state and country separated by "|". The pipe is escaped
     * because split takes a regular expression in which a bare "|" means alternation.
     */
    private void displayAddressOutput(String mAddressOutput) {
        try {
            String[] tokens = mAddressOutput.split("\\|");
            // All four indexes are read before any text view is set. A reply with fewer than four
            // fields throws here and updates nothing. split also drops trailing empty strings, so
            // "A|B|C|" yields three tokens and nothing is shown.
            String address = tokens[0];
            String city = tokens[1];
            String state = tokens[2];
            String country = tokens[3];
            // A field with the literal text "null" is skipped, leaving that view's previous text,
            // which is empty after PrePopulateFields.
            if (address != null && !address.equals("null")) {
                TextViewAddress.setText(address);
            }

            if (city != null && !city.equals("null")) {
                TextViewCity.setText(city);
            }

            if (state != null && !state.equals("null")) {
                TextViewState.setText(state);
            }

            if (country != null && !country.equals("null")) {
                TextViewCountry.setText(country);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 123 here is for a permission request and is separate from the alarm's
            // PendingIntent request code, even though the number is the same.
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LoggerFile.getInstance(getActivity());
                    LoggerFile.appendString("Marshmallow:  phone call Permission is ALLOW");

                    Log.d("allow permission", "allow permission");
                    // Checks CALL_PHONE again before ACTION_CALL; with it held, the emergency
                    // number is read from the database and dialled in a new task.
                    if (PermissionManager.checkPermission(getActivity(), Manifest.permission.CALL_PHONE)) {
                        String strTelephoneNo = db.GetFixItemText("key_emergency_telephone_number");
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + strTelephoneNo));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(callIntent);
                    }

                } else {
                    LoggerFile.getInstance(getActivity());
                    LoggerFile.appendString("Marshmallow: phone call Permission is DENIED");
                }
                return;
            }
        }
    }
}
