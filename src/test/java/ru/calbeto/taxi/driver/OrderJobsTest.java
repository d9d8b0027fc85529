package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.startNext;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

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
 * The order's stages, from MainActivity against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The order screen's buttons call handleAction (BaseCommandFragment.dispatchUnlessBlocked). */
    @Test
    public void takenOrderGoesOnTheWayArrivesAndStartsTheRideWithTheServer() throws Exception {
        MainActivity activity = host.loggedIn();
        host.server.pushSection("offer");
        waitFor("the offer screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityCustomizing offer = startNext(activity, ActivityCustomizing.class);
        TextView title = offer.getActionBar().getCustomView().findViewById(R.id.txtMain);
        assertEquals("Central Station", title.getText().toString());

        host.server.pushSection("order");
        waitFor("the taken order", () -> TaxometerManager.getInstance().getState() == 1);
        assertEquals("501", TaxometerManager.getInstance().getOrderId());

        assertTrue(TaxometerManager.getInstance().handleAction(13));
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 13, 5000));
        assertEquals(2, TaxometerManager.getInstance().getState());

        host.server.pushSection("order-arrived");
        waitFor("the server's arrival", () -> TaxometerManager.getInstance().getState() == 3);

        assertTrue(TaxometerManager.getInstance().handleAction(17));
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 17, 5000));
        assertEquals(4, TaxometerManager.getInstance().getState());
    }
}
