/*
 * Opens the map of a taken order from MainActivity while a local dispatch server feeds the order
 * and the client's positions. setUp logs in, gives the location manager a GPS fix at the driver's
 * coordinates and pushes an order, then waits until TaxometerManager is in state 1 and the card's
 * map button is shown. Tests press that button and take the osmdroid MapView from the map
 * container. They find markers by scanning the SimpleLocationOverlay positions and check what is
 * in view through the map's bounding box. Requests the app makes are read from the frames and
 * uploads the server recorded.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

/**
 * The order's map, from MainActivity against the stand-in dispatch server: the taken order's card
 * opens it with the driver's and the order's markers, and the client's position from the server
 * shows and moves its marker.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * The driver's fix handed to the location manager in setUp; a marker at these coordinates is
     * the driver's.
     */
    static final double DRIVER_LAT = 55.7600, DRIVER_LON = 37.6200;
    AppHost host;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.newTracker();
        host = new AppHost();
        activity = host.loggedIn();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(DRIVER_LAT);
        fix.setLongitude(DRIVER_LON);
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager passes the fix to the app's location listeners.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The order with its coordinates; its card on the status tab has the map button.
        host.server.pushSection("map-order");
        // Both conditions are needed: state 1 alone can hold before the card with the button has
        // been drawn.
        waitFor("the taken order's map button", () -> TaxometerManager.getInstance().getState() == 1
                && activity.findViewById(R.id.map) != null && activity.findViewById(R.id.map).isShown());
    }

    @After
    public void tearDown() {
        // The map's tile providers let go of their receivers in this test's context, not the next.
        host.controller.pause().stop().destroy();
        host.stop();
    }

    MapView openMap() throws InterruptedException {
        // The map is added to the layout asynchronously, so the container is polled for rather
        // than looked up at once.
        activity.findViewById(R.id.map).performClick();
        waitFor("the map", () -> activity.findViewById(R.id.mapContent) != null);
        // Assumes the MapView is the container's first child; the cast fails if anything else
        // comes first.
        return (MapView) ((FrameLayout) activity.findViewById(R.id.mapContent)).getChildAt(0);
    }

    static boolean markerAt(MapView map, double lat, double lon) {
        for (Overlay overlay : map.getOverlays()) {
            // Only SimpleLocationOverlay counts as a marker; other overlays yield null and are
            // skipped.
            GeoPoint at = overlay instanceof SimpleLocationOverlay ? ((SimpleLocationOverlay) overlay).getMyLocation() : null;
            // A tolerance of 1e-5 degrees is about a metre, enough to absorb rounding in the
            // overlay's GeoPoint.
            if (at != null && Math.abs(at.getLatitude() - lat) < 1e-5 && Math.abs(at.getLongitude() - lon) < 1e-5) {
                return true;
            }
        }
        return false;
    }

    static boolean shows(MapView map, double lat, double lon) {
        // The box follows the current centre, zoom and view size, so the result changes as the
        // tests move the map.
        BoundingBoxE6 box = map.getBoundingBox();
        return box.contains(new GeoPoint(lat, lon));
    }

    @Test
    public void orderCardOpensTheMapWithDriverAndOrderMarkersAndItsButtonsWork() throws Exception {
        MapView map = openMap();
        assertNotNull("the tracker asked", host.server.awaitUpload("/driverapi/position", 5000));
        assertTrue(markerAt(map, DRIVER_LAT, DRIVER_LON));
        // The order's point from the pushed section; the route test expects the same coordinates
        // in its geo URI.
        assertTrue(markerAt(map, 55.7558, 37.6173));

        // Moving the centre away first shows that autolocate really recentres on the driver, to
        // within 1e-3 degrees.
        map.getController().setCenter(new GeoPoint(55.70, 37.50));
        activity.findViewById(R.id.autolocate).performClick();
        assertEquals(DRIVER_LAT, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(DRIVER_LON, map.getMapCenter().getLongitude(), 1e-3);

        // At zoom 18, centred near the driver, the order's point, about 0.004 degrees south and
        // 0.003 west, falls outside the view.
        map.getController().setZoom(18);
        assertFalse(shows(map, 55.7558, 37.6173));
        activity.findViewById(R.id.overview).performClick();
        // The overview animates, so two seconds of the main looper have to pass before the bounds
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shows(map, DRIVER_LAT, DRIVER_LON));
        assertTrue(shows(map, 55.7558, 37.6173));

        activity.findViewById(R.id.btn_hide_map).performClick();
        AppHost.idle();
        // Hiding the map removes the extra content and brings back the card with its button and
        // the list.
        assertEquals(View.GONE, activity.findViewById(R.id.cl_extra_content).getVisibility());
        assertTrue(activity.findViewById(R.id.map).isShown());
        assertTrue(activity.findViewById(R.id.cl_lv_content).isShown());
    }

    /** The map asks every 10 s (MapRefreshCallback), so this waits for the second request. */
    @Test
    public void clientPositionFromTheServerShowsItsMarkerAndLaterPositionsMoveIt() throws Exception {
        MapView map = openMap();
        // The map's first request reaches the server within 5 s, and its first value is 503.
        assertEquals(503, host.server.awaitFrame(35, 5000).intValue(0));
        waitFor("the client's marker", () -> markerAt(map, 55.7530, 37.6210));

        host.server.pushSection("client-moved");
        waitFor("the moved marker", () -> markerAt(map, 55.7520, 37.6250));
        // The marker moves rather than multiplying: nothing is left at the old position.
        assertFalse(markerAt(map, 55.7530, 37.6210));

        // Clearing the record means only a new request can satisfy the wait, and 12 s is longer
        // than the 10 s period.
        host.server.clearReceived();
        assertNotNull("asked again", host.server.awaitFrame(35, 12000));
    }

    /** With no navigator but a map app, the route to the order's address (152) opens the app at it. */
    @Test
    public void routeToTheOrderAddressOpensTheMapApp() throws Exception {
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "maps.app";
        mapApp.activityInfo.name = "maps.app.Map";
        // The fake map app answers VIEW intents with a geo URI, so the app finds somewhere to send
        // the route.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")), mapApp);
        TaxometerManager.getInstance().handleAction(152);
        // A one-element array lets the lambda store the intent it found for the asserts below.
        Intent[] started = new Intent[1];
        waitFor("the map app", () -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        // Only the coordinates before "?" are checked; the failure message carries the whole URI.
        assertTrue(started[0].getDataString(), started[0].getDataString().startsWith("geo:55.7558,37.6173?"));
    }
}
