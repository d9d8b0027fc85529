/*
 * Runs GPS behaviour end to end under Robolectric: fixes go into the shadow LocationManager of
 * AppHost's app, and the main looper is idled so listeners run. One test logs in and waits for the
 * DispatchServer to receive a type 46 frame carrying latitude and longitude. One checks
 * GpsTracker.hasFix again after the GPS provider goes off and on. One logs in with GPS off and
 * follows the dialog's positive button to the location settings screen. Each test builds its own
 * AppHost after clearing the tracker singleton, and tearDown stops it.
 */
package ru.calbeto.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dispatch.Frame;
import ru.calbeto.taxi.driver.AppHost;
import ru.calbeto.taxi.driver.MainActivity;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

/**
 * GPS from MainActivity against the stand-in dispatch server: fixes go to the server, and with GPS
 * off the app offers the location settings. Fixes come through the host's location manager to the
 * app's own listener.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsJobsTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // The tracker is a process-wide singleton: let it take this test's location manager.
        GpsTracker.instance = null;
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    LocationManager locationManager() {
        return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean gpsDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.id_dm_text);
        // Only a showing dialog whose id_dm_text starts with "GPS" counts, so an earlier or
        // unrelated dialog does not end the wait.
        return dialog != null && dialog.isShowing() && text != null && text.getText().toString().startsWith("GPS");
    }

    void simulateFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed-realtime stamp are set to now, so the fix carries
        // current timestamps instead of zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        AppHost.idle();
    }

    @Test
    public void fixesReachTheServerInPositionPackets() throws Exception {
        host.loggedIn();
        simulateFix(55.75, 37.61);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);

        Frame position = host.server.awaitFrame(46, 5000);
        assertNotNull(position);
        // Field 1 carries the latitude and field 2 the longitude, as doubles compared to within
        // 1e-9.
        assertEquals(55.75, position.doubleValue(1), 1e-9);
        assertEquals(37.61, position.doubleValue(2), 1e-9);
        // The packet's time (tag 252) goes once.
        assertEquals(1, position.all(252).size());
    }

    @Test
    public void aFixAfterGpsWasOffAndOnIsAFixAgain() {
        GpsTracker tracker = GpsTracker.getInstance();
        tracker.startListening();
        simulateFix(55.75, 37.61);
        // startListening alone, without logging in, is enough for the tracker to take the fix.
        assertTrue(tracker.hasFix());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHost.idle();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Past the 5 s between updates that the tracker asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        simulateFix(55.76, 37.62);
        assertTrue(tracker.hasFix());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = host.loggedIn();

        AppHost.waitFor("the GPS dialog", GpsJobsTest::gpsDialogShown);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // The positive button must start the location settings through startActivityForResult,
        // since only that queue is read here.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
