/*
 * Shows a splash screen, prepares stored settings, and then sends the user to either registration
 * or the main screen. On create it posts a half-second task on the main thread. That task wipes
 * and reseeds the settings table when no server registration URL is stored, and fills in missing
 * preference keys with defaults. If the network is up and tracking rows are waiting, it starts the
 * upload service. On API 23 and later it then walks a permission chain: location, then phone
 * state, then storage. Each missing permission is requested, and onRequestPermissionsResult picks
 * the chain up again at the matching step. Once the chain ends, either a dialog about disabled GPS
 * or a timed redirect runs, and the redirect timer is cancelled in onDestroy.
 */
package com.drarerix.vmtracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import com.drarerix.vmtracker.constants.Constants;
import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.constants.PermissionManager;
import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.services.SendPendingDataService;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.drarerix.vmtracker.webservices.NetworkAvailablity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    LocationManager locationManager;
    DatabaseHelper db;
    String TAG = "SplashActivity";
    /**
     * This holds the most recently created splash instance. It is set in onCreate and cleared in
     * onDestroy.
     */
    public static Activity splashactivity = null;
    Location currentLocation = null;
    Intent intent;
    /**
     * Bound to the main looper, so anything posted through runOnUI runs on the UI thread whichever
     * thread posts it.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate before the delayed task is posted. Every path that ends the permission chain
     * reads its GPS provider state to choose between the no-GPS dialog and a redirect.
     */
    LocationManager manager;
    /**
     * Holds the timer of the latest redirect so onDestroy can cancel a redirect that has not fired
     * yet. Each redirect call replaces it with a new Timer.
     */
    Timer timer;

    /**
     * Static, so callers holding no activity reference can still run code on the main thread.
     */
    public static void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    /**
     * Setup is split in two. The window and layout are set at once. All setting, service and
     * permission work waits 500 ms in a Handler task, so the splash layout is already on screen
     * when that work runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the window features are fixed once content is
        // set and Android throws if they are requested later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);


        Constants.turnGPSOn(this);
        splashactivity = this;
        db = new DatabaseHelper(this);
     // Read once and captured by the delayed task, so the first-run decision uses the value from
     // before that task writes defaults. Null and empty are both treated as "no URL", which leads
     // to the database reset below.
     final String serverRegistrationUrl = SharedPrefs.getDefaultSharedPrefs(this, "server_registraton_url");
        System.out.println("Inside Crete method copy database" + serverRegistrationUrl);
        LoggerFile.getInstance(SplashActivity.this);
        LoggerFile.appendString("Inside SplashActivity..." + System.getProperty("line.separator"));

        // On every level above Gingerbread, the thread policy is opened up. Disk and network calls
        // made later on the main thread, such as the database work in the delayed task, are then
        // not flagged by StrictMode.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A Handler created with no looper binds to the current thread's looper. Here that is the
        // main thread, so the delayed task and everything it calls run on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                 // First-run branch: existing data is deleted, then four setting rows are
                 // inserted. A failure in DeleteData is printed and swallowed, so the inserts
                 // still run.
                 if (serverRegistrationUrl == null || serverRegistrationUrl.equalsIgnoreCase("")) {
                    try {
                        db.DeleteData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //Timer Frequency
                    db.insertSettingValues("frequency", 2, "15 min");

                    //SOS Timer Frequency
                    db.insertSettingValues("key_emergency_send_frequency", 1, "30 sec");

                    //SOS number
                    db.insertSettingValues("key_emergency_telephone_number", 0, "");

                    //Date and time of last check in
                    db.insertSettingValues("key_last_check_in_time", 1234567890, "No last check in");

                }


                // From here each string key follows one pattern. If getValue returns null, a
                // default is written. The else branches read the stored value and drop the result,
                // so an existing value is never changed here.
                if (SharedPrefs.getValue(SplashActivity.this, "key_username") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_username", "");

                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_username");

                }

                if (SharedPrefs.getValue(SplashActivity.this, "key_course") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_course", "0.0");

                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_course");

                }

                if (SharedPrefs.getValue(SplashActivity.this, "server_registraton_url") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "server_registraton_url", "");

                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "server_registraton_url");

                }

                if (SharedPrefs.getValue(SplashActivity.this, "reset") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "reset", "");
                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "reset");

                }
                if (SharedPrefs.getValue(SplashActivity.this, "key_password") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_password", "");
                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_password");
                }

                if (SharedPrefs.getValue(SplashActivity.this, "key_device_id") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_device_id", "");

                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_device_id");

                }
                if (SharedPrefs.getValue(SplashActivity.this, "key_osversion") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_osversion", "");
                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_osversion");

                }

                if (SharedPrefs.getValue(SplashActivity.this, "key_model_name") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_model_name", "");

                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_model_name");

                }
                if (SharedPrefs.getValue(SplashActivity.this, "key_manufacturer") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_manufacturer", "");

                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_manufacturer");

                }
                // For boolean keys the test is the stored flag itself. When it reads false, false
                // is written again, which leaves the effective value the same. When it reads true,
                // the value is only read and stays true.
                if (!SharedPrefs.getBooleanValue(SplashActivity.this, "key_last_check_in")) {
                    SharedPrefs.setDefaultBooleanSharedPrefs(SplashActivity.this, "key_last_check_in", false);
                } else {
                    SharedPrefs.getDefaultBooleanSharedPrefs(getApplicationContext(), "key_last_check_in");

                }
                if (!SharedPrefs.getBooleanValue(SplashActivity.this, "key_sos_state")) {
                    SharedPrefs.setDefaultBooleanSharedPrefs(SplashActivity.this, "key_sos_state", false);
                } else {
                    SharedPrefs.getDefaultBooleanSharedPrefs(getApplicationContext(), "key_sos_state");

                }
                // Coordinates default to "-1" and speed and battery level to "0". Like every
                // default here, they are stored as strings.
                if (SharedPrefs.getValue(SplashActivity.this, "key_latitude") == null) {
                    SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_latitude", "-1");
                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_latitude");

                }

                if (SharedPrefs.getValue(SplashActivity.this, "key_longitude") == null) {
                    SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_longitude", "-1");
                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_longitude");

                }
                if (SharedPrefs.getValue(SplashActivity.this, "key_speed") == null) {
                    SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_speed", "0");
                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_speed");

                }
                if (SharedPrefs.getValue(SplashActivity.this, "key_battery_level") == null) {
                    SharedPrefs.setDefaultSharedPrefs(getApplicationContext(), "key_battery_level", "0");
                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_battery_level");

                }

                // The tracking flag is forced to true only on the launch that first creates
                // key_user_activated. On later launches key_user_activated exists, so the else
                // branch runs and the tracking flag is left as the user set it.
                if (SharedPrefs.getValue(SplashActivity.this, "key_user_activated") == null) {
                    SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_user_activated", "TRUE");


                    if(!SharedPrefs.getBooleanValue(SplashActivity.this,"key_tracking_onoff_new")){
                        SharedPrefs.setDefaultBooleanSharedPrefs(getApplicationContext(), "key_tracking_onoff_new", true);
                    }
                    else{
                        SharedPrefs.getDefaultBooleanSharedPrefs(getApplicationContext(), "key_tracking_onoff_new");
                    }

                } else {
                    SharedPrefs.getDefaultSharedPrefs(getApplicationContext(), "key_user_activated");
                }
                if (!SharedPrefs.getBooleanValue(SplashActivity.this, "key_enable_emergency_call")) {
                    SharedPrefs.setDefaultBooleanSharedPrefs(getApplicationContext(), "key_enable_emergency_call", false);
                } else {
                    SharedPrefs.getDefaultBooleanSharedPrefs(getApplicationContext(), "key_enable_emergency_call");
                }

                // The upload service starts only when both checks pass: the network is reachable
                // and the database reports stored tracking values. It runs on its own, and the
                // redirect logic below does not wait for it.
                if (NetworkAvailablity.chkStatus(SplashActivity.this)) {
                    boolean isTrackingValueAvailable = db.isTrackingValuesAvailable();
                    if (isTrackingValueAvailable) {
                        Intent pendingService = new Intent(SplashActivity.this, SendPendingDataService.class);
                        startService(pendingService);
                    }
                }


                // On API 23 and later, permissions are checked in a fixed order: location, phone
                // state, storage, then GPS state. The first missing one is requested with its own
                // code (128, 124 or 125) and this task ends. onRequestPermissionsResult resumes at
                // that step. For example, if location is held but phone state is not, code 124 is
                // requested, and its handler stores the device ID and moves on to storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                // Reached only once READ_PHONE_STATE is held. Whatever getDeviceId
                                // returns replaces the empty default written for key_device_id
                                // above.
                                String deviceId = telephonyManager.getDeviceId();
                                SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_device_id", deviceId);
                                if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        buildAlertMessageNoGps();
                                    } else {
                                        // Only this fully granted path with GPS already on uses
                                        // the 3-second redirect. Every path that passes through a
                                        // prompt or dialog uses the 50 ms one.
                                        callRedirectMethod();
                                    }
                                } else {
                                    PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 125);
                                }
                            } else {
                                PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE, 124);
                            }
                        } else {
                            PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, 128);
                        }
                    } else {
                        PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, 128);
                    }
                } else {
                    // Below API 23 permissions are granted at install time, so the device ID is
                    // read straight away and only the GPS check stays between this point and the
                    // redirect.
                    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId = telephonyManager.getDeviceId();
                    SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_device_id", deviceId);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        buildAlertMessageNoGps();
                    } else {
                        callRedirectMethod();
                    }

                }

            }
        }, 500);
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so the user must choose. "Yes"
     * opens the system location settings with request code 1, which onActivityResult handles. "No"
     * redirects at once. Either way the splash moves on, whether or not GPS ends up enabled.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        callRedirectMethodInstant();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The "register" preference picks the target. Null, empty, or exactly "false" lead to
     * RegistrationActivity. Anything else leads to MainActivity. For example, "true" and also
     * "FALSE" go to MainActivity, because the last test is case-sensitive.
     */
    private void callRedirectMethod() {
        String isRegister = SharedPrefs.getDefaultSharedPrefs(SplashActivity.this, "register");
        System.out.println("Inside callRedirectMethod" + isRegister);
        LoggerFile.getInstance(SplashActivity.this);
        LoggerFile.appendString("Inside callRedirectMethod" +isRegister + System.getProperty("line.separator"));
        System.out.println("Inside callRedirectMethod" +isRegister);
        LoggerFile.getInstance(SplashActivity.this);
        LoggerFile.appendString("Inside all permission are accepted callRedirectMethod " + isRegister + System.getProperty("line.separator"));

        if (isRegister == null || isRegister.equalsIgnoreCase("") || isRegister.equals("false")) {

            try {
                // TimerTask.run executes on the Timer's own background thread, not the UI thread,
                // 3000 ms after scheduling. The new Timer is kept in the field so onDestroy can
                // cancel it.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        System.out.println("Inside redirect to RegistrationActivity" );
                        LoggerFile.getInstance(SplashActivity.this);
                        LoggerFile.appendString("Inside redirect to RegistrationActivity" + System.getProperty("line.separator"));
                        Intent intent = new Intent(SplashActivity.this, RegistrationActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP means that if the target activity is already in
                        // the task, the activities above it are removed and the existing one is
                        // brought forward.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Finishing the splash keeps it off the back stack, so back from the
                        // target screen does not return here.
                        finish();
                    }
                }, 3000L);
            } catch (Exception e) {
                System.out.println(e + "splash screen crash");
            }
        } else {
            try {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        System.out.println("Inside redirect to MainActivity" );
                        LoggerFile.getInstance(SplashActivity.this);
                        LoggerFile.appendString("Inside redirect to MainActivity" + System.getProperty("line.separator"));
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }
                }, 3000L);
            } catch (Exception e) {
                System.out.println(e + "splash screen crash");
            }
        }
    }

    /**
     * Makes the same register-based choice as callRedirectMethod, with the same rule, but waits
     * only 50 ms. It is used after the GPS dialog, the settings screen or a permission prompt,
     * where the user has already spent time on the splash.
     */
    private void callRedirectMethodInstant() {
        String isRegister = SharedPrefs.getDefaultSharedPrefs(SplashActivity.this, "register");
        LoggerFile.getInstance(SplashActivity.this);
        LoggerFile.appendString("Inside callRedirectMethodInstant" +isRegister + System.getProperty("line.separator"));

        System.out.println("Inside callRedirectMethodInstant" +isRegister);
        LoggerFile.getInstance(SplashActivity.this);
        LoggerFile.appendString("Inside all permission are accepted "  + isRegister + System.getProperty("line.separator"));
        if (isRegister == null || isRegister.equalsIgnoreCase("") || isRegister.equals("false")) {
            try {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        System.out.println("Inside redirect to RegistrationActivity" );
                        LoggerFile.getInstance(SplashActivity.this);
                        LoggerFile.appendString("Inside redirect to RegistrationActivity" + System.getProperty("line.separator"));
                        Intent intent = new Intent(SplashActivity.this, RegistrationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }, 50L);
            } catch (Exception e) {
                System.out.println(e + "splash screen carsh");
            }
        } else {
            try {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        System.out.println("Inside redirect to MainActivity" );
                        LoggerFile.getInstance(SplashActivity.this);
                        LoggerFile.appendString("Inside redirect to MainActivity" + System.getProperty("line.separator"));
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }, 50L);
            } catch (Exception e) {
                System.out.println(e + "splash screen carsh");
            }
        }

    }


    /**
     * Only request code 1 is handled, which is the return from the location settings screen opened
     * by the GPS dialog. The result code is not checked, so the redirect runs whether or not the
     * user turned GPS on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the location settings screen
        if (requestCode == 1) {

            // Any exception from the location provider setup or lookup is printed and dropped, so
            // the instant redirect below runs in every case.
            try {
                LocationProvider locationProvider = LocationProvider.getInstance(this);
                locationProvider.configureIfNeeded(this);
                locationProvider.getCurrentLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            callRedirectMethodInstant();
        }

    }

    /**
     * Cancelling the timer stops a redirect that has not fired yet from launching the next screen
     * after the splash is gone. Clearing the static field stops it from pointing at a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashactivity = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Back leaves the splash. A redirect still pending is then cancelled by onDestroy.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Each request in this class asks for a single permission, so only grantResults[0] is read. An
     * empty results array, as when the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Either outcome requests location under code 128 when it is still missing. Otherwise
            // the result is only logged, and the chain does not advance from this case.
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (!PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, 128);
                        }
                    }
                    // permitted
                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: location Permission is ALLOW");

                } else {
                    // not permitted
                    if (!PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (!PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, 128);
                        }
                    }
                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: location Permission is DENIED");

                }
                return;
            }
            // A phone-state grant stores the device ID first. A denial skips that, and the stored
            // ID stays as it was. Both outcomes then go on to the storage step.
            case 124: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permitted
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId = telephonyManager.getDeviceId();
                    SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_device_id", deviceId);
                    if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            buildAlertMessageNoGps();
                        } else {
                            // Result handlers always use the 50 ms redirect rather than the
                            // 3-second one, because a prompt has already held the user on this
                            // screen.
                            callRedirectMethodInstant();
                        }
                    } else {
                        PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 125);
                    }

                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: read phone state Permission is ALLOW");

                } else {
                    // not permitted
                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: read phone state Permission is DENIED");

                    if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            buildAlertMessageNoGps();
                        } else {
                            callRedirectMethodInstant();
                        }
                    } else {
                        PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 125);
                    }

                }
                return;
            }

            // This is the last permission in the chain. A storage denial does not block anything:
            // both outcomes go straight to the GPS check, which either shows the dialog or
            // redirects at once.
            case 125: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permitted
                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: read extrenal storage Permission is ALLOW");

                    Log.d("allow permission", "allow permission");
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        buildAlertMessageNoGps();
                    } else {
                        callRedirectMethodInstant();
                    }

                } else {
                    //not permitted
                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: read extrenal storage Permission is DENIED");

                    Log.d("DENIED permission", "DENIED permission");
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        buildAlertMessageNoGps();
                    } else {
                        callRedirectMethodInstant();
                    }

                }
                return;
            }

            // A location denial does not stop the chain. Both outcomes go on to the phone-state
            // step. When phone state is already held, the device ID is stored here and the chain
            // goes on to the storage step, as from case 124.
            case 128: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permitted
                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: location Permission is ALLOW");

                    if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String deviceId = telephonyManager.getDeviceId();
                        SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_device_id", deviceId);
                        if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                buildAlertMessageNoGps();
                            } else {
                                callRedirectMethodInstant();
                            }
                        } else {
                            PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 125);
                        }
                    } else {
                        // When phone state is still missing, code 124 is requested, and that
                        // handler stores the device ID if granted and continues to storage.
                        PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE, 124);
                    }

                } else {
                    // not permitted
                    LoggerFile.getInstance(SplashActivity.this);
                    LoggerFile.appendString("Marshmallow: location Permission is DENIED");

                    if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String deviceId = telephonyManager.getDeviceId();
                        SharedPrefs.setDefaultSharedPrefs(SplashActivity.this, "key_device_id", deviceId);
                        if (PermissionManager.checkPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                buildAlertMessageNoGps();
                            } else {
                                callRedirectMethodInstant();
                            }
                        } else {
                            PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 125);
                        }
                    } else {
                        PermissionManager.requestPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE, 124);
                    }

                }
                return;
            }
        }
    }
}
