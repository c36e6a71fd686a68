package com.drarerix.vmtracker;

import static com.drarerix.vmtracker.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android does (MyApp from the manifest, then the launcher,
 * SplashActivity), with a phone that has a device ID. Each screen's permission questions are
 * answered as a user who allows them. It prints each screen it opens. With
 * -Dusername=... -Dpassword=..., it also registers with the tracking server. What it sees goes to
 * target/start-app.txt. Run by README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static PrintStream out;

    @Test
    public void start() throws Exception {
        out = new PrintStream(new FileOutputStream("target/start-app.txt"), true);
        out.println("Application: " + app().getClass().getName());
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(TestSupport.DEVICE_ID);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        TestSupport.idle(600);
        allowAsked(splash);
        Activity screen = open(TestSupport.waitForStartedActivity());
        if (screen instanceof RegistrationActivity && System.getProperty("username") != null) {
            ((EditText) screen.findViewById(R.id.edt_Username)).setText(System.getProperty("username"));
            ((EditText) screen.findViewById(R.id.edt_Password)).setText(System.getProperty("password"));
            screen.findViewById(R.id.imb_Register).performClick();
            TestSupport.idle(100);
            Intent next = shadowOf(app()).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            if (next == null) {
                out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            } else {
                open(next);
            }
        }
    }

    /** Answers each permission question that the screen asks, one after another, as a user who allows them. */
    private static void allowAsked(Activity activity) {
        Object answered = null;
        while (shadowOf(activity).getLastRequestedPermission() != answered) {
            answered = shadowOf(activity).getLastRequestedPermission();
            out.println("Asked with request code " + TestSupport.grantAsked(activity) + ": granted");
        }
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle(100);
        show(activity);
        allowAsked(activity);
        return activity;
    }

    private static void show(Activity activity) {
        out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            out.println(indent + app().getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
