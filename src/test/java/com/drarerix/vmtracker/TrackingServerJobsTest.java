/*
 * Runs the app's server-facing jobs end to end under Robolectric against a tracking server started
 * in its own process, whose printed lines the tests read back. Before each test the
 * LocationProvider statics are cleared, the server is started, a first launch is simulated and a
 * database helper is opened; after each test the server is stopped. Tests click the app's real
 * buttons, fire scheduled alarms or build services directly, then check server lines, queued
 * tracking rows, toasts, preferences and started intents. Each test that stops the server to
 * provoke a failure starts a new one before it returns, because the @After step stops whatever
 * server the field holds then.
 */
package com.drarerix.vmtracker;

import static com.drarerix.vmtracker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.drarerix.vmtracker.database.DatabaseHelper;
import com.drarerix.vmtracker.model.Model;
import com.drarerix.vmtracker.receiver.FixFrequencyAlarm;
import com.drarerix.vmtracker.services.EmergencyService;
import com.drarerix.vmtracker.services.SendPendingDataService;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the tracking server, end to end against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServerJobsTest {
    /**
     * Reassigned whenever a test stops and restarts the server, so stopServer stops the process
     * that is running at the end.
     */
    private TrackingServer server;
    /**
     * Opened after freshInstall, so it reads the tables the splash screen has just reset; queued()
     * and the settings assertions go through it.
     */
    private DatabaseHelper db;

    @Before
    public void startServerAndInstall() throws Exception {
        // The provider's statics outlive a test, so they are emptied before this test's launch
        // uses the provider.
        TestSupport.restartLocationProvider();
        // The constructor blocks until the server prints its listening line, or fails after 60 s.
        server = new TrackingServer();
        // The returned intent for RegistrationActivity is dropped, but taking it empties the
        // started-activity list, so later waits see only newer starts.
        TestSupport.freshInstall();
        db = new DatabaseHelper(app());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Builds a new registration screen on each call and clicks Register with the given fields; the
     * outcome is read afterwards from toasts, preferences and server lines.
     */
    private static void register(String username, String password) {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.edt_Username)).setText(username);
        ((EditText) registration.findViewById(R.id.edt_Password)).setText(password);
        registration.findViewById(R.id.imb_Register).performClick();
    }

    /** Registers as skipper, whose account allows the SOS call, and opens the main screen. */
    private MainActivity registeredMainScreen() throws Exception {
        register("skipper", "harbour-light");
        // The server's REGISTER line must appear before the started main screen is looked for.
        server.next("REGISTER");
        Intent main = TestSupport.waitForStartedActivity();
        // The intent the registration screen started is reused, so MainActivity is built with
        // whatever extras it was given.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private List<Model> queued() {
        // Every queued tracking row, read through the test's own helper on each call.
        return db.GetAllTrackingValues();
    }

    /** The check-ins are sent on a thread of their own: waits a while for the queue to hold this many. */
    private List<Model> queued(int rows) throws InterruptedException {
        // Up to 300 rounds of 10 ms looper time plus a 10 ms sleep, so at least about 3 s, ending
        // as soon as the count reaches rows; whatever is queued then is returned, so the caller's
        // assertEquals reports any shortfall.
        for (int i = 0; i < 300 && queued().size() < rows; i++) {
            TestSupport.idle(10);
            Thread.sleep(10);
        }
        return queued();
    }

    private static Intent startedService() throws InterruptedException {
        Intent service = shadowOf(app()).getNextStartedService();
        // Polls for about 3 s without running the looper, because the start may come from a
        // background thread; null is returned if no service was started.
        for (int i = 0; i < 300 && service == null; i++) {
            Thread.sleep(10);
            service = shadowOf(app()).getNextStartedService();
        }
        return service;
    }

    /**
     * In the stand-in's place on port 443, a server that gives each path named one answer, a
     * status and a body, and any other path 404.
     */
    private static HttpsServer answering(String... pathStatusBody) throws Exception {
        // Loads the key and certificate the app's HTTPS requests will be answered with.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tracker/server.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Binds loopback port 443, so the tracking server must be stopped first or creation fails
        // with the port in use; backlog 0 leaves the queue length to the system.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            int status = 404;
            byte[] body = new byte[0];
            // The arguments are walked three at a time: path, status, body. The loop does not
            // break, so a path listed twice takes its later entry. Example:
            // {"/Authentication","503",page} answers /Authentication with 503 and the page, and
            // any other path with 404 and no body.
            for (int i = 0; i < pathStatusBody.length; i += 3) {
                if (pathStatusBody[i].equals(exchange.getRequestURI().getPath())) {
                    status = Integer.parseInt(pathStatusBody[i + 1]);
                    body = pathStatusBody[i + 2].getBytes(StandardCharsets.UTF_8);
                }
            }
            // A length of -1 tells the server no body follows, which is the case for the default
            // 404; otherwise the exact length is declared before the bytes are written.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Already started; the caller must stop it to free port 443.
        return server;
    }

    private void restartServer() throws Exception {
        server.stop();
        // The new process is a separate instance; the 401 test depends on it refusing the ticket
        // issued by the old one.
        server = new TrackingServer();
    }

    @Test
    public void registrationChecksItsFieldsAndCredentialsThenRegistersFetchesSettingsAndOpensMain() throws Exception {
        // Empty fields are refused before any request: only a toast, and register stays "false".
        register("", "");
        assertEquals("Please fill all required parameters", ShadowToast.getTextOfLatestToast());
        assertEquals("false", SharedPrefs.getDefaultSharedPrefs(app(), "register"));

        register("skipper", "wrong");
        // Waits for the server's refusal so that the answer has arrived before the toast is read.
        server.next("AUTHENTICATION refused");
        assertEquals("Registration failed. Please check the username and password and try again",
                ShadowToast.getTextOfLatestToast());
        assertEquals("false", SharedPrefs.getDefaultSharedPrefs(app(), "register"));

        register("skipper", "harbour-light");
        assertTrue(server.next("REGISTER").startsWith("REGISTER user=skipper device=" + TestSupport.DEVICE_ID));
        assertNotNull(SharedPrefs.getDefaultSharedPrefs(app(), "key_Token"));
        assertTrue(SharedPrefs.getDefaultBooleanSharedPrefs(app(), "key_enable_emergency_call"));
        // The emergency number from the settings fetched after registration is stored in the
        // settings table.
        assertEquals("+441632960123", db.GetFixItemText("key_emergency_telephone_number"));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The next scheduled alarm targets FixFrequencyAlarm, so registration has started the
        // tracking schedule.
        assertEquals(FixFrequencyAlarm.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("true", SharedPrefs.getDefaultSharedPrefs(app(), "register"));
        assertEquals(MainActivity.class.getName(), TestSupport.waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationFailsWithoutACrashWhenTheServerGivesNoTicketAnErrorPageOrRefusesTheDevice() throws Exception {
        String ticket = "[{\"ticket\":\"t1\"}]";
        String settings = "[{\"SOSCallEnabled\":false,\"SOSCallNumber\":\"112\"}]";
        String page = "<html><body>Service Unavailable</body></html>";
        String refused = "Registration failed. Please check the username and password and try again";
        String failed = "Your Registration has failed, please check your details and try again";
        // Four answer sets in order: an empty ticket list; a 503 page on authentication; a ticket,
        // then a 500 page on device registration; a ticket and an accepted registration but an
        // empty settings list. The toasts below pair with them by index.
        String[][] answers = {
                {"/Authentication", "200", "[]"},
                {"/Authentication", "503", page},
                {"/Authentication", "200", ticket, "/v1.0/Tracking/Devices/Register", "500", page,
                        "/v1.1/Settings/Apps/VoyageTracker", "200", settings},
                {"/Authentication", "200", ticket, "/v1.0/Tracking/Devices/Register", "200", "true",
                        "/v1.1/Settings/Apps/VoyageTracker", "200", "[]"}};
        // The first two fail at authentication and give the credentials toast; the last two fail
        // after it and give the general failure toast.
        String[] toasts = {refused, refused, failed, failed};
        // Frees port 443 for each answering server below.
        server.stop();
        for (int i = 0; i < answers.length; i++) {
            HttpsServer answer = answering(answers[i]);
            try {
                register("skipper", "harbour-light");
            } finally {
                // Stopped even when register throws, so the port is free for the next round; the
                // toast is read after this, so the click has finished its requests by the time it
                // returns.
                answer.stop(0);
            }
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals("false", SharedPrefs.getDefaultSharedPrefs(app(), "register"));
        }
        // Each click's progress dialog is closed by a timer 2.5 s later: here, not in the next test.
        Thread.sleep(2600);
        TestSupport.idle(10);
        // A fresh process for stopServer to stop.
        server = new TrackingServer();
    }

    @Test
    public void checkInIsSentWithItsSpeedThenQueuedRowsAreUploadedAndWithoutNetworkOrServerItIsQueued() throws Exception {
        MainActivity main = registeredMainScreen();
        // Already queued before the click. Robolectric records the started upload service without
        // running it, so this row is the single one counted after the check-in.
        db.insertStatus(new Model("1.0", "2.0", "false", "0.0", "0.1", "50", "send_location",
                "2026/12/17 10:00:00", "2026/12/17 10:00:00"));
        // The speed the check-in must carry is read from this preference.
        SharedPrefs.setDefaultSharedPrefs(app(), "key_speed", "4.5");
        // Empties the list so startedService returns the service this click starts.
        shadowOf(app()).clearStartedServices();

        main.findViewById(R.id.button_CheckIn).performClick();
        String checkIn = server.next("CHECKIN");
        // The line is the assertion message, so it is shown when the check fails.
        assertTrue(checkIn, checkIn.contains(" speed=4.5 ") && checkIn.endsWith("emergency=false userActivated=true"));
        assertNotEquals("No last check in", db.GetFixItemText("key_last_check_in_time"));
        assertEquals(SendPendingDataService.class.getName(), startedService().getComponent().getClassName());
        assertEquals(1, queued().size());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the click queues the check-in as a send_checkin row instead of
        // sending it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.button_CheckIn).performClick();
        assertEquals(2, queued(2).size());
        assertEquals("send_checkin", queued().get(1).getRequestType());

        // A server that takes the connection and never answers holds up neither the screen nor the row.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        server.stop();
        // Accepts connections into its backlog but never reads or answers; try-with-resources
        // closes it.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            main.findViewById(R.id.button_CheckIn).performClick();
            // The click must return within 2 s, so the send does not hold the main thread while
            // the server stays silent.
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
        }
        assertEquals(3, queued(3).size());
        assertEquals("send_checkin", queued().get(2).getRequestType());
        // The row queued after the silent server keeps the speed of 4.5.
        assertEquals("4.5", queued().get(2).getSpeed());
        server = new TrackingServer();
    }

    @Test
    public void afterTheServerRestartsACheckInIsAnswered401ReauthenticatesAndIsSent() throws Exception {
        MainActivity main = registeredMainScreen();
        // Kept to show that the 401 leads to a new ticket.
        String ticket = SharedPrefs.getDefaultSharedPrefs(app(), "key_Token");
        restartServer();

        main.findViewById(R.id.button_CheckIn).performClick();
        // Order of server lines: the old ticket is refused with 401, the app authenticates again
        // as skipper, then the check-in is sent again.
        server.next("UNAUTHORIZED /v1.0/Tracking/Devices/CheckIns");
        server.next("AUTHENTICATION user=skipper");
        assertTrue(server.next("CHECKIN").endsWith("userActivated=true"));
        assertNotEquals(ticket, SharedPrefs.getDefaultSharedPrefs(app(), "key_Token"));
        // A check-in that gets through after reauthenticating leaves nothing queued.
        assertTrue(queued().isEmpty());
    }

    @Test
    public void sosCallsTheNumberSendsEmergencyCheckInsQueuesWhatFailsAndEndingSendsAClosingCheckIn() throws Exception {
        MainActivity main = registeredMainScreen();
        // One-second emergency frequency, so two check-ins arrive quickly below.
        db.updateSettingValues("key_emergency_send_frequency", 1, "1 sec");
        shadowOf(app()).clearStartedServices();

        main.findViewById(R.id.button_SOS).performClick();
        // Looper time is run 13 s forward before the screen's permission request is answered.
        TestSupport.idle(13000);
        // grantAsked returns the request code, so this also checks the request was asked with 123.
        assertEquals(123, TestSupport.grantAsked(main));
        Intent call = shadowOf(app()).getNextStartedActivity();
        // Started activities are taken in order until the call intent.
        while (!Intent.ACTION_CALL.equals(call.getAction())) {
            call = shadowOf(app()).getNextStartedActivity();
        }
        // The number dialled is the one stored from the registration settings.
        assertEquals("tel:+441632960123", call.getData().toString());

        Intent emergency = shadowOf(app()).getNextStartedService();
        // Built directly from the intent the click started, because Robolectric records started
        // services without running them.
        ServiceController<EmergencyService> service = Robolectric.buildService(EmergencyService.class, emergency).create();
        try {
            // The looper must run for the service's one-second ticks to send.
            assertTrue(server.nextWhileAppRuns("CHECKIN").endsWith("emergency=true userActivated=false"));
            assertTrue(server.nextWhileAppRuns("CHECKIN").endsWith("emergency=true userActivated=false"));

            server.stop();
            // A tick whose server takes the connection and never answers holds up nothing. Were
            // it to, the server goes away in 5 s, so that the tick ends.
            ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress());
            Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                silent.close();
                return null;
            }, 5, TimeUnit.SECONDS);
            // Waits past the one-second frequency so that a tick is due when the looper runs next.
            Thread.sleep(1100);
            long start = System.nanoTime();
            TestSupport.idle(10);
            // That tick must end within 2 s although the server never answers.
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
            silent.close();
            // The failed tick's location is queued as a send_location row marked emergency.
            assertEquals("send_location", queued(1).get(0).getRequestType());
            assertEquals("true", queued().get(0).getEmergency());
            server = new TrackingServer();

            // Robolectric does not list running services itself: the host reports this one.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app(), EmergencyService.class);
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
            // A second press, with the service reported running, ends SOS: the state preference is
            // cleared, the service stopped and a closing check-in sent that is neither emergency
            // nor user activated.
            main.findViewById(R.id.button_SOS).performClick();
            assertFalse(SharedPrefs.getDefaultBooleanSharedPrefs(app(), "key_sos_state"));
            assertEquals(EmergencyService.class.getName(),
                    shadowOf(app()).getNextStoppedService().getComponent().getClassName());
            assertTrue(server.next("CHECKIN").endsWith("emergency=false userActivated=false"));
        } finally {
            // Destroyed even if an assertion fails, so its ticks stop.
            service.destroy();
        }
    }

    @Test
    public void trackingAlarmSendsACheckInWhileTrackingIsOnQueuesWhenNotSentAndSetsTheNextAlarm() throws Exception {
        register("deckhand", "low-tide");
        server.next("REGISTER");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // A queued row, so a successful alarm check-in also starts the pending upload.
        db.insertStatus(new Model("1.0", "2.0", "false", "0.0", "0.1", "50", "send_checkin",
                "2026/12/17 10:00:00", "2026/12/17 10:00:00"));
        shadowOf(app()).clearStartedServices();

        // Fires the alarm that registration scheduled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.idle(10);
        assertTrue(server.next("CHECKIN").endsWith("emergency=false userActivated=false"));
        assertEquals(SendPendingDataService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        long in = next.getTriggerAtMs() - System.currentTimeMillis();
        // in is the wait until the next alarm; it must be more than 14 and at most 15 minutes, as
        // a 15-minute interval set during the last few seconds would give.
        assertTrue(in > 14 * 60 * 1000 && in <= 15 * 60 * 1000);

        server.stop();
        // With no server, this alarm's check-in is queued as a send_location row after the earlier
        // row at index 0.
        alarms.fireAlarm(next);
        TestSupport.idle(10);
        assertEquals("send_location", queued().get(1).getRequestType());
        server = new TrackingServer();

        // Tracking off: the alarm sends nothing and sets no next one.
        SharedPrefs.setDefaultBooleanSharedPrefs(app(), "key_tracking_onoff_new", false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.idle(10);
        assertNull(alarms.peekNextScheduledAlarm());
        // The alarm fired with tracking off queued nothing beyond the two rows.
        assertEquals(2, queued().size());
    }

    @Test
    public void pendingUploadSendsEachRowAsItsKindDeletesTheSentOnesAndKeepsWhatFails() throws Exception {
        register("deckhand", "low-tide");
        server.next("REGISTER");
        db.insertStatus(new Model("10.5", "20.5", "false", "1.5", "0.1", "80", "send_checkin",
                "2026/12/17 10:00:00", "2026/12/17 10:00:00"));
        // Two rows of different kinds and emergency flags, sent in insertion order.
        db.insertStatus(new Model("10.6", "20.6", "true", "2.5", "0.1", "79", "send_location",
                "2026/12/17 10:15:00", "2026/12/17 10:15:00"));

        // No flags, start id 1; the service uploads off the main thread and stops itself when
        // done.
        ServiceController<SendPendingDataService> upload =
                Robolectric.buildService(SendPendingDataService.class).create().startCommand(0, 1);
        String first = server.next("CHECKIN");
        // The send_checkin row goes out user activated and the send_location row does not, each
        // with its own emergency flag.
        assertTrue(first, first.contains("latitude=10.5") && first.endsWith("emergency=false userActivated=true"));
        String second = server.next("CHECKIN");
        assertTrue(second, second.contains("latitude=10.6") && second.endsWith("emergency=true userActivated=false"));
        // Waits up to about 3 s for the service to stop itself after the last row.
        for (int i = 0; i < 300 && !shadowOf(upload.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // Every sent row has been deleted.
        assertTrue(queued().isEmpty());

        server.stop();
        db.insertStatus(new Model("10.7", "20.7", "false", "0.0", "0.1", "78", "send_location",
                "2026/12/17 10:30:00", "2026/12/17 10:30:00"));
        upload = Robolectric.buildService(SendPendingDataService.class).create().startCommand(0, 1);
        for (int i = 0; i < 300 && !shadowOf(upload.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // With the server gone, the new row fails to send and stays queued.
        assertEquals(1, queued().size());
        server = new TrackingServer();
    }
}
