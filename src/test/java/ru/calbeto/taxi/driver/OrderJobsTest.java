/*
 * Runs the driver app's order from offer to payment under Robolectric, one fresh AppHost per test.
 * A test logs in, pushes named sections from the dispatch server, and taps the order and ride
 * screens' buttons by caption. It then checks the frames the server receives, the state number and
 * order id held by the TaxometerManager singleton, and the cost the meter shows. tap and
 * meterShows poll through AppHost.waitFor, so each step runs only after the screen has caught up.
 * rideOnTheMeter is the shared start that brings an order to a running meter at state 4.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.idle;
import static ru.calbeto.taxi.driver.AppHost.startNext;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
        // A new tracker is made before the host is built, so every test starts on its own tracker.
        AppHost.newTracker();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
        // ServerConfig is a singleton whose clock host.pass moves forward; resetting it to 0 keeps
        // one test's elapsed time out of the next.
        ServerConfig.getInstance().setServerTime(0);
    }

    /** Taps the order screen's first button once it shows caption. */
    static void tap(Activity activity, String caption) throws InterruptedException {
        tap(activity, R.id.cl_b_first_command, caption);
    }

    static void tap(Activity activity, int button, String caption) throws InterruptedException {
        // One button id carries the stages' captions in turn ("On my way", "Arrived", "Ride
        // start"). Waiting for the exact caption keeps a click from landing while the button still
        // runs the previous stage.
        waitFor(caption, () -> activity.findViewById(button) != null
                && caption.equals(((TextView) activity.findViewById(button)).getText().toString()));
        activity.findViewById(button).performClick();
    }

    static void meterShows(Activity activity, double expected) throws InterruptedException {
        // An exact double comparison, which holds because the tariff yields whole multiples of 30
        // and 5.
        waitFor("the cost " + expected, () -> AppHost.cost(activity) == expected);
    }

    /** Logged in with a GPS fix, the order with the tariff taken, the ride started on the meter. */
    MainActivity rideOnTheMeter() throws Exception {
        MainActivity activity = host.loggedIn();
        // The first fix sets where the ride begins; every later distance is measured from 55.750.
        host.drive(55.750, 37.61);
        host.server.pushSection("order-tariff");
        tap(activity, "On my way");
        tap(activity, "Arrived");
        // After "Arrived", waits up to 5000 ms for a type 58 frame whose first byte is 16; await
        // gives null on timeout, which fails the assertion.
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 16, 5000));
        tap(activity, "Ride start");
        waitFor("the ride", () -> TaxometerManager.getInstance().getState() == 4);
        // A ride just started costs nothing until a whole km or minute has gone by.
        meterShows(activity, 0);
        return activity;
    }

    /**
     * The tariff ([order-tariff], "City"): 30 a whole km, partial km dropped. 0.009 degrees north is
     * 1.0 km. The finish confirmed on the meter leads to payment, where the receipt's ride row is
     * the meter's.
     */
    @Test
    public void theMeterPricesTheDistanceDrivenByTheTariffAndTheReceiptShowsIt() throws Exception {
        MainActivity activity = rideOnTheMeter();
        assertEquals("City", ((TextView) activity.findViewById(R.id.id_tx_pricing_rules_tariff_name)).getText().toString());
        // 55.750 to 55.755 is 0.005 degrees, about 0.56 km, less than a whole km and so still 0.
        // Going on to 55.764 makes 0.014 degrees, about 1.56 km, which is 1 whole km and 30.
        host.drive(55.755, 37.61);
        host.drive(55.764, 37.61);
        meterShows(activity, 30);
        // 55.773 brings the total to 0.023 degrees, about 2.56 km, which is 2 whole km and 60.
        host.drive(55.773, 37.61);
        meterShows(activity, 60);

        // On the ride screen the buttons are the ct_ ones rather than the order screen's cl_ ones.
        tap(activity, R.id.ct_b_first_command, "Finish");
        // "Finish" first asks for confirmation; only the dialog's positive button ends the ride.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the payment", () -> TaxometerManager.getInstance().getState() == 6);
        // Action 29, run from the payment state, starts the receipt screen, which Robolectric
        // records but does not open; startNext builds it.
        TaxometerManager.getInstance().handleAction(29);
        waitFor("the receipt", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityCustomizing receipt = startNext(activity, ActivityCustomizing.class);
        assertEquals("60", ((TextView) receipt.findViewById(R.id.tariff_zone_cost)).getText().toString());
    }

    /** Waiting: 5 a whole minute (the second button while driving, "Drive on" first while waiting). */
    @Test
    public void waitingOnTheMeterIsCountedAndPricedByTheTariff() throws Exception {
        MainActivity activity = rideOnTheMeter();
        // The second button only shows while driving, so the test waits for it before starting the
        // wait.
        waitFor("the waiting button", () -> activity.findViewById(R.id.ct_b_second_command).isShown());
        activity.findViewById(R.id.ct_b_second_command).performClick();
        // 150 s is 2.5 minutes, 2 of them whole, so 2 × 5 = 10.
        host.pass(150);
        meterShows(activity, 10);

        // From where it waited (55.750): the first fix after the quiet wait only wakes the tracker.
        tap(activity, R.id.ct_b_first_command, "Drive on");
        // 55.751 only wakes the tracker and adds nothing. 55.751 to 55.760 is 0.009 degrees, 1.0
        // km and 30, so the total is 10 + 30 = 40.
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
        // The offer's title sits in the action bar's custom view, not in the activity's content.
        TextView title = offer.getActionBar().getCustomView().findViewById(R.id.txtMain);
        assertEquals("Central Station", title.getText().toString());

        // Taking the offer sends a type 58 frame with first byte 6 and moves the order to state 1.
        offer.findViewById(R.id.cl_b_first_command).performClick();
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 6, 5000));
        waitFor("the taken order", () -> TaxometerManager.getInstance().getState() == 1);
        assertEquals("501", TaxometerManager.getInstance().getOrderId());
        // The order's time (tag 4, 01:30) under the taken order's counter.
        waitFor("the order's time", () -> activity.findViewById(R.id.id_ind_post_text) != null
                && ((TextView) activity.findViewById(R.id.id_ind_post_text)).getText().toString().endsWith(" 01:30"));

        tap(activity, "On my way");
        // "On my way" goes out as first byte 13 and sets state 2 once the frame is sent.
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 13, 5000));
        assertEquals(2, TaxometerManager.getInstance().getState());

        // Arrival here comes from the server, not from a tap, and still moves the state to 3.
        host.server.pushSection("order-arrived");
        waitFor("the server's arrival", () -> TaxometerManager.getInstance().getState() == 3);

        tap(activity, "Ride start");
        // "Ride start" sends first byte 17 and sets state 4.
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 17, 5000));
        assertEquals(4, TaxometerManager.getInstance().getState());
        // The ride screen's list names the order's client (tag 225).
        waitFor("the client's name", () -> PhotoJobsTest.find(activity.getWindow().getDecorView(), TextView.class, "Ivan Petrov") != null);

        // The server ends the order with the driver's state; the next offer taken is its own order.
        host.server.pushSection("order-list");
        waitFor("the order ended", () -> TaxometerManager.getInstance().getState() == 0);
        host.server.pushSection("offer-505");
        waitFor("the second offer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        startNext(activity, ActivityCustomizing.class).findViewById(R.id.cl_b_first_command).performClick();
        // A second offer after the first order has ended gives order 505, not the earlier 501.
        waitFor("the second order", () -> "505".equals(TaxometerManager.getInstance().getOrderId()));
    }

    /** With the link down, a server action of the order (248) is refused with text 87 and not sent. */
    @Test
    public void serverActionWithoutTheLinkIsRefusedAndNotSent() throws Exception {
        // A 2 s ping timeout, so that the silent link is noticed soon.
        host.stop();
        host = new AppHost(2);
        host.loggedIn();
        host.server.pushSection("order");
        waitFor("the taken order", () -> TaxometerManager.getInstance().getState() == 1);
        // The server drops its clients; with the short ping timeout the service reports the link
        // lost within seconds.
        host.server.disconnectClients();
        waitFor("the lost link", () -> !host.service.get().isConnected());
        // Received frames are cleared here, so the check below looks only at what the app sends
        // after the link is down.
        host.server.clearReceived();

        // handleAction returns true even though the action is refused.
        assertTrue(TaxometerManager.getInstance().handleAction(248));
        // Idling the main looper lets the refusal toast appear before it is read.
        idle();
        assertEquals("No link to the server", ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.received().stream().noneMatch(f -> f.type == 58));
    }
}
