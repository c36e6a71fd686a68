/*
 * Robolectric tests of SplashActivity at launch. They check that a fresh install resets the
 * settings table and preferences, and that the permission questions come one after another and
 * skip one already granted. They also check that a registered launch starts the pending upload,
 * offers the GPS dialog when GPS is off and then opens the main screen.
 */
package com.drarerix.vmtracker;

import static com.drarerix.vmtracker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.model.Model;
import com.drarerix.vmtracker.services.SendPendingDataService;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshInstallResetsSettingsAsksPermissionsInTurnAndOpensRegistration() throws Exception {
        // A non-default frequency is written first, so the assertion below shows the splash screen
        // overwrites it with "15 min".
        new DatabaseHelper(app()).insertSettingValues("frequency", 5, "5 min");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The launch does not finish synchronously, so idling runs the splash screen's posted work
        // before anything is checked.
        TestSupport.idle(600);

        DatabaseHelper db = new DatabaseHelper(app());
        assertEquals("15 min", db.GetFixItemText("frequency"));
        assertEquals("30 sec", db.GetFixItemText("key_emergency_send_frequency"));
        assertEquals("", db.GetFixItemText("key_emergency_telephone_number"));
        assertEquals("No last check in", db.GetFixItemText("key_last_check_in_time"));
        // These are the values FixFrequencyAlarm reads for position and battery until a real fix
        // or battery reading replaces them.
        assertEquals("-1", SharedPrefs.getDefaultSharedPrefs(app(), "key_latitude"));
        assertEquals("0", SharedPrefs.getDefaultSharedPrefs(app(), "key_battery_level"));
        assertEquals(true, SharedPrefs.getDefaultBooleanSharedPrefs(app(), "key_tracking_onoff_new"));

        // Fine location (128), phone state (124), storage (125), each asked when the last is answered.
        assertEquals(128, TestSupport.grantAsked(splash));
        assertEquals(124, TestSupport.grantAsked(splash));
        assertEquals(125, TestSupport.grantAsked(splash));
        assertEquals(RegistrationActivity.class.getName(),
                TestSupport.waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withPhoneStateAlreadyAllowedTheLocationAnswerGoesOnToStorageAndOpensRegistration() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.idle(600);

        assertEquals(128, TestSupport.grantAsked(splash));
        // Code 124 is never asked here: after 128 the next question is 125.
        assertEquals(125, TestSupport.grantAsked(splash));
        assertEquals(RegistrationActivity.class.getName(),
                TestSupport.waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredLaunchUploadsQueuedRowsOffersTheGpsDialogWhenGpsIsOffThenOpensMain() throws Exception {
        shadowOf(app()).grantPermissions(TestSupport.PERMISSIONS);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The registration flag is the string "true", and with the server setting present the
        // splash screen takes the registered path instead of opening registration.
        SharedPrefs.setDefaultSharedPrefs(app(), "server_registraton_url", "https://api.tracker.example/");
        SharedPrefs.setDefaultSharedPrefs(app(), "register", "true");
        // One queued check-in row is enough to make the launch start the upload service.
        new DatabaseHelper(app()).insertStatus(new Model("1.0", "2.0", "false", "0.0", "0.1", "50", "send_checkin",
                "2026/12/17 10:00:00", "2026/12/17 10:00:00"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.idle(600);
        // Only the service start is checked, because the upload itself is not run by this test.
        assertEquals(SendPendingDataService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your GPS seems to be disabled, do you want to enable it?",
                shadowOf(dialog).getMessage().toString());
        // Declining the GPS prompt still goes on to the main screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(),
                TestSupport.waitForStartedActivity().getComponent().getClassName());
    }
}
