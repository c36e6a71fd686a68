/*
 * Tests how LocationProvider turns the frequency settings into a GPS request interval and stores
 * each fix in preferences. Each test begins from a fresh install and starts the app again, so the
 * request reflects the current settings.
 */
package com.drarerix.vmtracker;

import static com.drarerix.vmtracker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    private LocationManager manager;

    @Before
    public void install() throws Exception {
        TestSupport.freshInstall();
        manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the app again, as Android does in a new process: MyApp sets LocationProvider going. */
    private long startAppAndGetInterval() throws Exception {
        TestSupport.restartLocationProvider();
        ((MyApp) app()).onCreate();
        List<LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
        // The last GPS request is the one made by this start, because the list can still hold
        // requests from earlier starts.
        return requests.get(requests.size() - 1).getIntervalMillis();
    }

    @Test
    public void updatesComeAtTheFrequencySettingAndEachFixIsStored() throws Exception {
        // The default "15 min" gives 15*60*1000 = 900000 ms, less 30000, so 870000 ms.
        assertEquals(15 * 60 * 1000 - 30000, startAppAndGetInterval());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8568);
        fix.setLongitude(151.2153);
        fix.setSpeed(4.5f);
        fix.setTime(1700000000000L);
        shadowOf(manager).simulateLocation(fix);
        TestSupport.idle(10);
        // Reading the current location copies the simulated fix into the settings.
        LocationProvider.getInstance(app()).getCurrentLocation();

        assertEquals("-33.8568", SharedPrefs.getDefaultSharedPrefs(app(), "key_latitude"));
        assertEquals("151.2153", SharedPrefs.getDefaultSharedPrefs(app(), "key_longitude"));
        assertEquals("4.5", SharedPrefs.getDefaultSharedPrefs(app(), "key_speed"));
        // key_location_date holds the fix time as epoch milliseconds in text.
        assertEquals("1700000000000", SharedPrefs.getDefaultSharedPrefs(app(), "key_location_date"));
    }

    @Test
    public void twelveMeansHoursAndSosUsesTheEmergencyFrequencyInSeconds() throws Exception {
        new DatabaseHelper(app()).updateSettingValues("frequency", 5, "12 hrs");
        // "12 hrs" gives 12*60*60*1000 = 43200000 ms less 30000, showing that 12 is read as hours.
        assertEquals(12 * 60 * 60 * 1000 - 30000, startAppAndGetInterval());

        SharedPrefs.setDefaultBooleanSharedPrefs(app(), "key_sos_state", true);
        // With SOS on, the interval comes from the emergency frequency in seconds: 30 gives 30000
        // ms, less 100.
        assertEquals(30 * 1000 - 100, startAppAndGetInterval());
    }
}
