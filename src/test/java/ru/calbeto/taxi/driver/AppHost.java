/*
 * Builds a full app under Robolectric for integration tests. It runs a DispatchServer on a free
 * loopback port, creates a TaxiService once and registers it as the binder bindService returns,
 * and drives MainActivity through its login screen. Static helpers run the main looper, poll for
 * conditions, start the next activity and read the meter cost. pass and drive move time and
 * location forward and push the server's time packet. Each test builds its own AppHost and must
 * call stop at the end, which shuts down the service and the server.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import dispatch.DispatchServer;
import dispatch.Frame;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.TaxiService;

/**
 * For the tests of the settings, signal and message jobs: the stand-in dispatch server on a
 * loopback port, the app's service created and bound as Android would, and MainActivity.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final DispatchServer server;
    public final ServiceController<TaxiService> service;
    public ActivityController<MainActivity> controller;

    public AppHost() throws IOException {
        this(DispatchServer.start(0));
    }

    /**
     * With the stand-in data's ping timeout set to pingSeconds, so that a dropped link is noticed
     * soon.
     */
    public AppHost(int pingSeconds) throws IOException {
        this(serverWithPing(pingSeconds));
    }

    static DispatchServer serverWithPing(int pingSeconds) throws IOException {
        // The copies go to a new temporary folder, so the files under stubs/dispatch, read
        // relative to the working directory, stay unchanged.
        File dir = Files.createTempDirectory("dispatch").toFile();
        Files.copy(new File("stubs/dispatch/accounts.txt").toPath(), new File(dir, "accounts.txt").toPath());
        String data = new String(Files.readAllBytes(new File("stubs/dispatch/data.txt").toPath()), StandardCharsets.UTF_8);
        // Every occurrence of "20 b:60 " takes the given number, so pingSeconds 5 gives "20 b:5 ";
        // data without that text is written unchanged.
        Files.write(new File(dir, "data.txt").toPath(), data.replace("20 b:60 ", "20 b:" + pingSeconds + " ").getBytes(StandardCharsets.UTF_8));
        return DispatchServer.start(0, 0, dir, null);
    }

    AppHost(DispatchServer server) throws IOException {
        // The settings store kept from an earlier test's app would read that app's settings.
        ServerConfig.getInstance().prefsStore = null;
        this.server = server;
        // Robolectric runs no services by itself: bindService hands out this one's binder.
        service = Robolectric.buildService(TaxiService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TaxiService.class), service.get().onBind(null));
    }

    public void stop() {
        service.get().shutdownService();
        server.stop();
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The stand-in's address, or the one given as -Dservers=... (README: starting the app). */
    public String address() {
        return System.getProperty("servers", "127.0.0.1:" + server.port());
    }

    /** MainActivity on the login screen, the fields filled from these settings. */
    public MainActivity start(String login, String password) {
        // commit writes synchronously, so the settings are in place before the activity's onCreate
        // runs inside setup.
        prefs().edit().putString("login", login).putString("password", password).putString("servers", address())
                .putBoolean("disable_autologon", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public MainActivity loggedIn() throws InterruptedException {
        MainActivity activity = start("driver", "secret");
        // Clicks Connect, then polls until the tab host appears, which is what connected checks.
        activity.findViewById(R.id.connect_button).performClick();
        waitFor("the connected screen", () -> connected(activity));
        return activity;
    }

    public static boolean connected(Activity activity) {
        return activity.findViewById(android.R.id.tabhost) != null;
    }

    /** The options menu as the activity builds it now. */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Only onCreateOptionsMenu runs; onPrepareOptionsMenu is not called, so items show their
        // created state.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The activity that from started last, created and shown as Android would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next one; the assertion fails when the class differs.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle, check and 20 ms sleep, about ten seconds; idling each round
        // runs what background threads posted to the main looper.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The GPS tracker is a process-wide singleton: a new one takes this test's location manager. */
    public static void newTracker() throws Exception {
        Field tracker = GpsTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        // The field is static, so the object argument is null.
        tracker.set(null, null);
    }

    /** How far the server has put the app's clock ahead (its time packet, type 3), ms. */
    long clock;

    /** Seconds pass: on the host's clock, and the server moves the app's clock on. */
    public void pass(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // clock adds up across calls, and ahead is a final copy the lambda can capture: pass(5)
        // twice pushes 5000, then 10000.
        long ahead = clock += seconds * 1000L;
        // The running total goes as a long in field 0.
        server.push(new Frame(3).addLong(0, ahead));
        // Waiting for the exact value ensures the app has handled this packet, not an earlier one,
        // before the test goes on.
        waitFor("the server's time", () -> ServerConfig.getInstance().getServerTime() == ahead);
    }

    /** A fix through the host's location manager; then 5 s pass (the meter takes fixes 3 s apart). */
    public void drive(double lat, double lon) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        pass(5);
    }

    /** The cost on the meter screen, without the currency sign; -1 while there is none. */
    public static double cost(Activity activity) {
        TextView cost = activity.findViewById(R.id.id_tx_current_cost);
        String text = cost == null ? "" : cost.getText().toString().replace(activity.getString(R.string.currency_char), "");
        // parseDouble throws NumberFormatException on any non-numeric text left after the currency
        // sign is removed.
        return text.isEmpty() ? -1 : Double.parseDouble(text);
    }

    /** A test content provider (the phone's inbox, gallery): members a test doesn't need do nothing. */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
