package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.startNext;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.app.Activity;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.activity.ActivityCustomizing;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

/**
 * The order's stages and its meter, from MainActivity against the stand-in dispatch server: the
 * offer's and the order screens' buttons are tapped, GPS fixes come through the host's location
 * manager, and time passes by the server's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        AppHost.newTracker();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
        ServerConfig.getInstance().setServerTime(0);
    }

    /** Taps the order screen's first button once it shows caption. */
    static void tap(Activity activity, String caption) throws InterruptedException {
        tap(activity, R.id.cl_b_first_command, caption);
    }

    static void tap(Activity activity, int button, String caption) throws InterruptedException {
        waitFor(caption, () -> activity.findViewById(button) != null
                && caption.equals(((TextView) activity.findViewById(button)).getText().toString()));
        activity.findViewById(button).performClick();
    }

    static void meterShows(Activity activity, double expected) throws InterruptedException {
        waitFor("the cost " + expected, () -> AppHost.cost(activity) == expected);
    }

    /** Logged in with a GPS fix, the order with the tariff taken, the ride started on the meter. */
    MainActivity rideOnTheMeter() throws Exception {
        MainActivity activity = host.loggedIn();
        host.drive(55.750, 37.61);
        host.server.pushSection("order-tariff");
        tap(activity, "On my way");
        tap(activity, "Arrived");
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 16, 5000));
        tap(activity, "Ride start");
        waitFor("the ride", () -> TaxometerManager.getInstance().getState() == 4);
        meterShows(activity, 0);
        return activity;
    }

    /** The tariff ([order-tariff]): 30 a whole km, partial km dropped. 0.009 degrees north is 1.0 km. */
    @Test
    public void theMeterPricesTheDistanceDrivenByTheTariff() throws Exception {
        MainActivity activity = rideOnTheMeter();
        host.drive(55.755, 37.61);
        host.drive(55.764, 37.61);
        meterShows(activity, 30);
        host.drive(55.773, 37.61);
        meterShows(activity, 60);
    }

    /** Waiting: 5 a whole minute (the second button while driving, "Drive on" first while waiting). */
    @Test
    public void waitingOnTheMeterIsCountedAndPricedByTheTariff() throws Exception {
        MainActivity activity = rideOnTheMeter();
        waitFor("the waiting button", () -> activity.findViewById(R.id.ct_b_second_command).isShown());
        activity.findViewById(R.id.ct_b_second_command).performClick();
        host.pass(150);
        meterShows(activity, 10);

        // From where it waited (55.750): the first fix after the quiet wait only wakes the tracker.
        tap(activity, R.id.ct_b_first_command, "Drive on");
        host.drive(55.751, 37.61);
        host.drive(55.760, 37.61);
        meterShows(activity, 40);
    }

    @Test
    public void takenOrderGoesOnTheWayArrivesAndStartsTheRideWithTheServer() throws Exception {
        MainActivity activity = host.loggedIn();
        host.server.pushSection("offer");
        waitFor("the offer screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityCustomizing offer = startNext(activity, ActivityCustomizing.class);
        TextView title = offer.getActionBar().getCustomView().findViewById(R.id.txtMain);
        assertEquals("Central Station", title.getText().toString());

        offer.findViewById(R.id.cl_b_first_command).performClick();
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 6, 5000));
        waitFor("the taken order", () -> TaxometerManager.getInstance().getState() == 1);
        assertEquals("501", TaxometerManager.getInstance().getOrderId());

        tap(activity, "On my way");
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 13, 5000));
        assertEquals(2, TaxometerManager.getInstance().getState());

        host.server.pushSection("order-arrived");
        waitFor("the server's arrival", () -> TaxometerManager.getInstance().getState() == 3);

        tap(activity, "Ride start");
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 17, 5000));
        assertEquals(4, TaxometerManager.getInstance().getState());

        // The server ends the order with the driver's state; the next offer taken is its own order.
        host.server.pushSection("order-list");
        waitFor("the order ended", () -> TaxometerManager.getInstance().getState() == 0);
        host.server.pushSection("offer-505");
        waitFor("the second offer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        startNext(activity, ActivityCustomizing.class).findViewById(R.id.cl_b_first_command).performClick();
        waitFor("the second order", () -> "505".equals(TaxometerManager.getInstance().getOrderId()));
    }
}
