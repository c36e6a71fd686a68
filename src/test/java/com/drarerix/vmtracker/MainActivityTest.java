/*
 * Robolectric tests of MainActivity after registration. They cover the tracking status and fix
 * display, the address lookup round trip, and the tracking button with its alarm. They also cover
 * switching between the tracking view and the map, running without location permission or with
 * every provider off, which listeners stop their updates, and the SOS countdown. Each test starts
 * from a fresh install marked as registered, with a sticky battery broadcast, and main already set
 * up.
 */
package com.drarerix.vmtracker;

import static com.drarerix.vmtracker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarerix.vmtracker.receiver.FixFrequencyAlarm;
import com.drarerix.vmtracker.services.EmergencyService;
import com.drarerix.vmtracker.services.FetchAddressIntentService;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        TestSupport.restartLocationProvider();
        TestSupport.freshInstall();
        SharedPrefs.setDefaultSharedPrefs(app(), "register", "true");
        // Level 45 of scale 50 is 90 percent, which MainActivity stores as key_battery_level "90".
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(100);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackingStatusEachFixItsAddressAndKeepsBatteryLevel() throws Exception {
        assertEquals("Tracking Enabled", text(R.id.txt_Track_Status));
        assertEquals("90", SharedPrefs.getDefaultSharedPrefs(app(), "key_battery_level"));

        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "10 Downing Street");
        address.setLocality("London");
        address.setAdminArea("England");
        address.setCountryName("United Kingdom");
        // Cleared so that the next started service is the address lookup this fix triggers.
        shadowOf(app()).clearStartedServices();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5034);
        fix.setLongitude(-0.1276);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // Idling delivers the simulated fix to the listeners registered with the location manager.
        TestSupport.idle(100);
        assertEquals("51.5034", text(R.id.txt_Latitude));
        assertEquals("-0.1276", text(R.id.txt_Longitude));
        assertEquals("51.5034", SharedPrefs.getDefaultSharedPrefs(app(), "key_latitude"));

        // The recorded intent carries the location and receiver extras, so it is replayed into a
        // real FetchAddressIntentService.
        Intent lookup = shadowOf(app()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        IntentServiceController<FetchAddressIntentService> service =
                Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create();
        // The test scripts the answer of the service's own geocoder field, so create() must run
        // before setFromLocation and the start command.
        Geocoder geocoder = ReflectionHelpers.getField(service.get(), "geocoder");
        shadowOf(geocoder).setFromLocation(Arrays.asList(address));
        service.startCommand(0, 1);
        // The answer reaches the screen asynchronously, so this waits up to 200 rounds of a 10 ms
        // sleep plus idling for the country field to fill.
        for (int i = 0; i < 200 && text(R.id.txt_Country).isEmpty(); i++) {
            Thread.sleep(10);
            TestSupport.idle(10);
        }
        // The pipe-separated reply is split into the address, city, state and country fields.
        assertEquals("10 Downing Street", text(R.id.txt_Address));
        assertEquals("London", text(R.id.txt_City));
        assertEquals("England", text(R.id.txt_State));
        assertEquals("United Kingdom", text(R.id.txt_Country));
    }

    @Test
    public void trackingButtonSwitchesStatusAndSetsOrCancelsTheAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // A fresh install turns tracking on, so an alarm is already scheduled when main starts.
        assertNotNull(alarms.peekNextScheduledAlarm());

        // The button toggles, and this first press turns off the tracking that the install turned
        // on.
        main.findViewById(R.id.button_Tracking).performClick();
        assertEquals("Tracking Disabled", text(R.id.txt_Track_Status));
        assertEquals(R.drawable.tracking_off, shadowOf(((ImageButton) main.findViewById(R.id.button_Tracking))
                .getDrawable()).getCreatedFromResId());
        assertFalse(SharedPrefs.getDefaultBooleanSharedPrefs(app(), "key_tracking_onoff_new"));
        assertNull(alarms.peekNextScheduledAlarm());

        main.findViewById(R.id.button_Tracking).performClick();
        assertEquals("Tracking Enabled", text(R.id.txt_Track_Status));
        assertEquals(R.drawable.tracking_on, shadowOf(((ImageButton) main.findViewById(R.id.button_Tracking))
                .getDrawable()).getCreatedFromResId());
        // Turning tracking back on schedules the next tick within 100 ms rather than after the
        // frequency interval.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 100);
        // The alarm's PendingIntent targets FixFrequencyAlarm, which then reschedules itself.
        assertEquals(FixFrequencyAlarm.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mapButtonShowsTheMapCentredOnTheStoredPositionAndASecondPressGoesBack() {
        // The map centres on the stored settings rather than on a live fix, so these set the
        // expected target.
        SharedPrefs.setDefaultSharedPrefs(app(), "key_latitude", "48.8584");
        SharedPrefs.setDefaultSharedPrefs(app(), "key_longitude", "2.2945");

        main.findViewById(R.id.button_Map).performClick();
        TestSupport.idle(100);
        // LocationActivity is the fragment placed in the container, and it holds the map as a
        // child fragment tagged "Map".
        LocationActivity map = (LocationActivity) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        SupportMapFragment mapFragment = (SupportMapFragment) map.getChildFragmentManager().findFragmentByTag("Map");
        CameraPosition camera = mapFragment.getMap().getCameraPosition();
        assertEquals(48.8584, camera.target.latitude, 1e-9);
        assertEquals(2.2945, camera.target.longitude, 1e-9);
        assertEquals(15, camera.zoom, 0);

        // A second press swaps the container back to the TrackingActivity fragment.
        main.findViewById(R.id.button_Map).performClick();
        TestSupport.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof TrackingActivity);
    }

    @Test
    public void withoutLocationPermissionMainAsksForFineLocationAndTheMapSaysWhyItShowsNoPosition() {
        // With both location permissions denied, MainActivity asks at creation, with request code
        // 122, for fine location only.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bare).getLastRequestedPermission();
        assertEquals(122, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        // Counted first, so exactly one new toast is expected from the map press.
        int toasts = ShadowToast.shownToastCount();
        bare.findViewById(R.id.button_Map).performClick();
        TestSupport.idle(100);
        // The map is still shown without permission, together with a toast explaining why.
        assertTrue(bare.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LocationActivity);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("You Don't Have permission for location access please go to app settings and provide permission for location access",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withEveryLocationProviderOffMainItsMapAndTheSosServiceStartWithoutAFix() throws Exception {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled no fix can arrive, so the test passes when nothing throws
        // and latitude keeps its install value "-1".
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        offline.findViewById(R.id.button_Map).performClick();
        TestSupport.idle(100);
        ServiceController<EmergencyService> sos = Robolectric.buildService(EmergencyService.class).create();
        Thread.sleep(100); // the service's timer thread posts its first tick
        TestSupport.idle(100);
        sos.destroy();
        assertEquals("-1", SharedPrefs.getDefaultSharedPrefs(app(), "key_latitude"));
    }

    @Test
    public void leavingTheMapTheTrackingViewTheMainScreenAndTheSosServiceStopsTheirLocationUpdates() throws Exception {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = controller.get();
        screen.findViewById(R.id.button_Map).performClick();
        TestSupport.idle(100);
        ServiceController<EmergencyService> sos = Robolectric.buildService(EmergencyService.class).create();
        // The service's timer thread posts its first tick.
        for (int i = 0; i < 200 && !shadowOf(manager).getLocationUpdateListeners().contains(sos.get()); i++) {
            Thread.sleep(10);
            TestSupport.idle(10);
        }
        // Only the fragment on screen listens: showing the map registers the map fragment and
        // leaves the tracking fragment unregistered.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().containsAll(
                Arrays.asList(screen, screen.fragmentLocation, sos.get())));
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(screen.fragmentTracking));

        // Switching back moves the listener from the map fragment to the tracking fragment.
        screen.findViewById(R.id.button_Map).performClick();
        TestSupport.idle(100);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(screen.fragmentLocation));
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(screen.fragmentTracking));
        // Destroying the activity and the service must unregister the activity, the tracking
        // fragment and the service.
        controller.destroy();
        sos.destroy();
        for (Object stopped : new Object[] {screen, screen.fragmentTracking, sos.get()}) {
            assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(stopped));
        }
    }

    @Test
    public void sosCountsDownTenToZeroASecondPressCancelsAndTheEndLocksCheckInAndStartsEmergencyService() {
        // The countdown images in their expected order, one per second from ten down to zero.
        int[] countdown = {R.drawable.ten, R.drawable.nine, R.drawable.eight, R.drawable.seven, R.drawable.six,
                R.drawable.five, R.drawable.four, R.drawable.three, R.drawable.two, R.drawable.one, R.drawable.zero};
        android.view.View sos = main.findViewById(R.id.button_SOS);
        android.view.View checkIn = main.findViewById(R.id.button_CheckIn);
        // Cleared so that the EmergencyService start at the end is the only started service to
        // check.
        shadowOf(app()).clearStartedServices();

        // The first press starts the countdown, and after one second the button shows ten.
        sos.performClick();
        TestSupport.idle(1000);
        assertEquals(R.drawable.ten, shadowOf(sos.getBackground()).getCreatedFromResId());
        // A second press during the countdown cancels it and restores the SOS image.
        sos.performClick();
        assertEquals(R.drawable.sos_drawable, shadowOf(sos.getBackground()).getCreatedFromResId());
        // Twelve seconds, longer than the eleven-step countdown, pass with no SOS state and no
        // service, so the cancel held.
        TestSupport.idle(12000);
        assertFalse(SharedPrefs.getDefaultBooleanSharedPrefs(app(), "key_sos_state"));
        assertNull(shadowOf(app()).getNextStartedService());

        sos.performClick();
        // Each second advances the button by one image.
        for (int drawable : countdown) {
            TestSupport.idle(1000);
            assertEquals(drawable, shadowOf(sos.getBackground()).getCreatedFromResId());
        }
        // One more second after zero ends the countdown: the SOS state is set, check-in is held
        // pressed and unclickable, and EmergencyService starts.
        TestSupport.idle(1000);
        assertTrue(SharedPrefs.getDefaultBooleanSharedPrefs(app(), "key_sos_state"));
        assertTrue(checkIn.isPressed());
        assertFalse(checkIn.isClickable());
        assertEquals(EmergencyService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The settings do not allow the SOS call: nothing is dialled, and CALL_PHONE is not asked.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }
}
