package com.drarerix.vmtracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the app's tests share: the app's state as the splash screen leaves it, and waiting. */
final class TestSupport {
    static final String DEVICE_ID = "356938035643809";
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A fresh install's first launch: the splash screen resets the settings table, seeds the
     * preferences, is granted each permission it asks for and stores the device ID. Returns the
     * screen it opens next, RegistrationActivity.
     */
    static Intent freshInstall() throws InterruptedException {
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(DEVICE_ID);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(600);
        for (int i = 0; i < 3; i++) {
            grantAsked(splash);
        }
        shadowOf(app()).grantPermissions(PERMISSIONS);
        return waitForStartedActivity();
    }

    /**
     * The user grants what the activity asked last, and the system hands the answer back to it.
     * Returns the request code that it asked with.
     */
    static int grantAsked(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        return request.requestCode;
    }

    /**
     * Runs the main looper until the app has started one of its activities, or fails after five
     * seconds. The system's own screens, such as the permission question, are passed over.
     */
    static Intent waitForStartedActivity() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle(10);
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity was started");
    }

    /** LocationProvider keeps its state in statics, which live on across tests as in one process. */
    static void restartLocationProvider() throws Exception {
        for (String name : new String[] {"context", "instance", "currentLocation", "db"}) {
            Field field = LocationProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
