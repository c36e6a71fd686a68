package com.drarerix.vmtracker;

import static com.drarerix.vmtracker.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/**
 * Starts the app under Robolectric as Android does (MyApp from the manifest, then the launcher,
 * SplashActivity), grants each permission it asks for and prints each screen it opens. With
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
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        TestSupport.idle(600);
        Object answered = null;
        while (shadowOf(splash).getLastRequestedPermission() != answered) {
            answered = shadowOf(splash).getLastRequestedPermission();
            out.println("Asked with request code " + TestSupport.grantAsked(splash) + ": granted");
        }
        Activity screen = open(TestSupport.waitForStartedActivity());
        if (screen instanceof RegistrationActivity && System.getProperty("username") != null) {
            ((EditText) screen.findViewById(R.id.edt_Username)).setText(System.getProperty("username"));
            ((EditText) screen.findViewById(R.id.edt_Password)).setText(System.getProperty("password"));
            screen.findViewById(R.id.imb_Register).performClick();
            Intent next = shadowOf(app()).peekNextStartedActivity();
            if (next == null) {
                out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            } else {
                open(TestSupport.waitForStartedActivity());
            }
        }
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle(100);
        show(activity);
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
