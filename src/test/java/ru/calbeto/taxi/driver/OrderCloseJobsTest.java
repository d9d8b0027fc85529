/*
 * Takes an order from the server through the ride to payment and closing by calling
 * TaxometerManager.handleAction with the codes the driver's buttons use. Each test then checks the
 * total shown on the payment screen, the dialogs the actions open, or the journal of the order's
 * steps. A dialog is an ActivityCustomizing whose content view is held in ServiceBus under the
 * intent's "id_view". Tests close it as the screen itself does, by setting selectedKeys and
 * resultCode and then stopping the view. Journal tests hold back the server's confirmations, then
 * let them through and read the step records that the next login frame carries.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.idle;
import static ru.calbeto.taxi.driver.AppHost.startNext;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.Frame;
import ru.calbeto.taxi.driver.activity.ActivityCustomizing;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.FormSection;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.SettingField;
import ru.calbeto.taxi.driver.ui.pricing.PricingItem;

/**
 * Finishing, paying and closing an order, from MainActivity against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCloseJobsTest {
    AppHost host;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
        // The server time is singleton state, so without this reset the next test's clock would
        // start from this one's.
        ServerConfig.getInstance().setServerTime(0);
    }

    TaxometerManager tm() {
        return TaxometerManager.getInstance();
    }

    /** A taken order [order-services] driven to the ride (state 4) by the driver's buttons. */
    void ride() throws Exception {
        activity = host.loggedIn();
        host.server.pushSection("order-services");
        // State 1 is the taken order; the two actions below bring it to the ride, and the assert
        // fails here at once if that sequence changes.
        waitFor("the taken order", () -> tm().getState() == 1);
        tm().handleAction(13);
        tm().handleAction(17);
        assertEquals(4, tm().getState());
    }

    String shownTotal() {
        // Idling first lets the UI work queued by the last action reach the cost view before it is
        // read.
        idle();
        return ((TextView) activity.findViewById(R.id.id_co_fl_cost)).getText().toString();
    }

    /** The dialog the last action opened (ActivityCustomizing shows it by its id). */
    ActivityCustomizing dialogScreen() throws InterruptedException {
        waitFor("the dialog", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return startNext(activity, ActivityCustomizing.class);
    }

    static ItemListView viewOf(ActivityCustomizing screen) {
        // The screen finds its view by the long id in its intent; the cast assumes that view is an
        // ItemListView.
        return (ItemListView) ServiceBus.getInstance().getView(screen.getIntent().getLongExtra("id_view", -1));
    }

    /** As ActivityCustomizing.finishWithResult closes a dialog with the chosen rows. */
    static void choose(ItemListView dialog, String key, int command) {
        // A null key means no row is chosen, as the stopwatch is closed.
        dialog.selectedKeys = key == null ? null : new String[] { key };
        dialog.resultCode = command;
        // Stopping the view hands the result on, and idle runs the UI work that follows.
        dialog.stop();
        idle();
    }

    @Test
    public void paymentScreenShowsTheTotalAndFollowsAddedServicesManualPriceAndReceipt() throws Exception {
        ride();
        tm().handleAction(18);
        // State 6 is the payment screen.
        assertEquals(6, tm().getState());
        // Price 100 is the floor; the order's own service of 120 is above it.
        assertEquals("С вас: 120", shownTotal());

        // The settings' service "Baggage" (50) is tapped in the dialog to add it, then removed again.
        tm().handleAction(28);
        ListView services = dialogScreen().findViewById(R.id.cl_lv_content);
        shadowOf(services).clickFirstItemContainingText("Baggage");
        // Adding the 50 service: 120 + 50 = 170.
        assertEquals("С вас: 170", shownTotal());
        tm().handleAction(38);
        ItemListView remove = viewOf(dialogScreen());
        // Key "41" is the Baggage service's id, the same id the journal record in the restart test
        // carries; command 10 removes it, so 170 - 50 = 120.
        choose(remove, "41", 10);
        assertEquals("С вас: 120", shownTotal());

        // The receipt lists the order's service and the total.
        tm().handleAction(29);
        ActivityCustomizing receipt = dialogScreen();
        ListView lines = receipt.findViewById(R.id.id_op_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            // Each PricingItem renders its own line through the screen's context; the lines are
            // joined with newlines.
            text.append(((PricingItem) lines.getAdapter().getItem(i)).getText(receipt)).append('\n');
        }
        // The two spaces are part of the line's exact format; on failure the message shows the
        // whole receipt.
        assertTrue(text.toString(), text.toString().startsWith("Meeting with a sign:  120"));

        // A manual price replaces the total.
        tm().handleAction(39);
        FormSection price = (FormSection) viewOf(dialogScreen());
        ((SettingField) price.getFields().elementAt(0)).setValue("300");
        // Locking and stopping the form submits the typed value, which then replaces the total.
        price.setLocked(true);
        price.stop();
        assertEquals("С вас: 300", shownTotal());
    }

    /** [order-services-idle]: idle 20 for up to 2 minutes, then 10 a minute. */
    @Test
    public void idleStopwatchInTheRideWithoutMeterIsPricedAtPayment() throws Exception {
        ride();
        // The order's update with its idle tariff; the time packet after it shows it was read.
        host.server.pushSection("order-services-idle");
        // The host clock advances 1 s so that the time packet comes after the update.
        host.pass(1);
        tm().handleAction(33);
        ItemListView stopwatch = viewOf(dialogScreen());
        // 240 s, four minutes, pass on the host clock while the stopwatch is open.
        host.pass(240);
        // Command 7 with no row closes the stopwatch, and its time is priced at payment.
        choose(stopwatch, null, 7);
        tm().handleAction(18);
        // 4 minutes: 20 + 2 * 10, and the order's service of 120.
        assertEquals("С вас: 160", shownTotal());
    }

    /** The login's journal record of this step (tag 14: b step, u16 length + order id, ...). */
    static byte[] loginRecord(Frame login, int step) {
        // Scans every value of tag 14; the first byte is the step, and null means the login
        // carried no record for that step.
        for (byte[] v : login.all(14)) {
            if (v[0] == step) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void unconfirmedJournalOfTheClosedOrderGoesAgainWithTheNextLogin() throws Exception {
        // The server confirms no journal for now: the steps stay unconfirmed.
        host.server.dropJournalAcks(Integer.MAX_VALUE);
        ride();
        // Waits until the server has a frame of type 50 for order 502 with first byte 1 before
        // going to payment.
        assertNotNull(host.server.await(f -> f.type == 50 && f.byteValue(0) == 1 && "502".equals(f.text(2)), 5000));
        tm().handleAction(18);
        // Closing the order adds its details (step 7).
        assertTrue(tm().handleAction(31));
        // One step is left unconfirmed in the journal.
        assertEquals(1, tm().getJournal().getStep());

        // The link drops; the next login (attempts are 20 s apart) carries the unconfirmed steps,
        // and the server confirms them.
        host.server.dropJournalAcks(0);
        host.server.clearReceived();
        host.server.disconnectClients();
        // Thirty seconds covers the 20 s gap between connection attempts.
        Frame login = host.server.await(f -> f.type == 0 && loginRecord(f, 7) != null, 30000);
        assertNotNull(login);
        // The record is little-endian: the step at byte 0, a u16 id length at byte 1, the id from
        // byte 3, then a double; for "502" the length is 3, so the total sits at byte 6.
        ByteBuffer details = ByteBuffer.wrap(loginRecord(login, 7)).order(ByteOrder.LITTLE_ENDIAN);
        int idLength = details.getShort(1);
        assertEquals("502", new String(loginRecord(login, 7), 3, idLength, StandardCharsets.UTF_8));
        // The total to pay.
        assertEquals(120.0, details.getDouble(3 + idLength), 0.001);
        // After the server confirms, the journal step drops back to 0.
        waitFor("the journal confirmed", () -> tm().getJournal().getStep() == 0);
    }

    /** The app's process comes back: a new service (TaxometerManager, journal from SQLite) and screen. */
    void restart() throws Exception {
        // The activity and the service are torn down, as when the process dies.
        host.controller.pause().stop().destroy();
        host.service.destroy();
        long clock = host.clock;
        // The new host reuses the same server and carries the clock over, so time goes on from
        // where it stopped.
        host = new AppHost(host.server);
        host.clock = clock;
        activity = host.loggedIn();
    }

    @Test
    public void restartKeepsTheUnconfirmedJournalWithTheServiceAddedAtPayment() throws Exception {
        host.server.dropJournalAcks(Integer.MAX_VALUE);
        ride();
        tm().handleAction(18);
        tm().handleAction(28);
        // Choosing row "0" adds the settings' service, which shows up in the record as id 41 with
        // a total of 170.
        choose(viewOf(dialogScreen()), "0", 10);
        assertTrue(tm().handleAction(31));

        host.server.dropJournalAcks(0);
        host.server.clearReceived();
        restart();
        // The order id survives the restart, since the new service reads the journal back from
        // SQLite.
        assertEquals("502", tm().getJournal().getOrderId());
        Frame login = host.server.await(f -> f.type == 0 && loginRecord(f, 7) != null, 5000);
        assertNotNull(login);
        ByteBuffer details = ByteBuffer.wrap(loginRecord(login, 7)).order(ByteOrder.LITTLE_ENDIAN);
        // The offset of the total: 3 bytes of header plus the id's length.
        int at = 3 + details.getShort(1);
        // The total with the added service, then after the fixed part the service: id, units.
        assertEquals(170.0, details.getDouble(at), 0.001);
        assertEquals(41, details.getInt(at + 81));
        // The service's units, recorded as 0.
        assertEquals(0, details.getInt(at + 85));
        waitFor("the journal confirmed", () -> tm().getJournal().getStep() == 0);
    }

    /** The tariff of [order-tariff]: 30 a whole km; 0.009 degrees north is 1.0 km. */
    @Test
    public void restartInTheRideRestoresTheMeter() throws Exception {
        AppHost.newTracker();
        activity = host.loggedIn();
        host.drive(55.750, 37.61);
        host.server.pushSection("order-tariff");
        // State 1 is the taken order; at this point the driver is at 55.750.
        waitFor("the taken order", () -> tm().getState() == 1);
        tm().handleAction(13);
        tm().handleAction(17);
        host.drive(55.755, 37.61);
        host.drive(55.764, 37.61);
        // The ride runs from 55.750 to 55.764, 0.014 degrees or about 1.56 km, which is one whole
        // km and so 30.
        waitFor("1 km on the meter", () -> AppHost.cost(activity) == 30);

        // The app starts anew where it stopped (its GPS tracker waits for a fix again), has a fix,
        // and the server sends the order in the ride.
        restart();
        // A tiny move gives the new tracker a fix again before the order comes back.
        host.drive(55.7641, 37.61);
        host.server.pushSection("order-tariff-ride");
        waitFor("the ride again", () -> tm().getState() == 4);
        waitFor("the meter restored", () -> AppHost.cost(activity) == 30);
        host.drive(55.774, 37.61);
        // About another 1.1 km brings the total to two whole km, so 60.
        waitFor("1 km more", () -> AppHost.cost(activity) == 60);
    }
}
