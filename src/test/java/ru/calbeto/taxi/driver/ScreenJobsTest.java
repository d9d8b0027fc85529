package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.Frame;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

/**
 * The server-driven screens (the driver's state, forms, grids), from MainActivity against the
 * stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The row texts as the list's adapter draws them. */
    static boolean shows(ListView list, String text) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.text_field);
            if (title != null && text.equals(title.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void orderListRowOffersItsCommandsAndSendsTheChosenOne() throws Exception {
        MainActivity activity = host.loggedIn();
        host.server.pushSection("order-list");
        waitFor("the order rows", () -> shows(activity.findViewById(R.id.cl_lv_content), "Mira 5"));

        ListView rows = activity.findViewById(R.id.cl_lv_content);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListView commands = choices.getListView();
        assertEquals(2, commands.getAdapter().getCount());
        assertEquals("Take", commands.getAdapter().getItem(0));
        commands.performItemClick(commands.getChildAt(0), 0, 0);

        Frame sent = host.server.awaitFrame(65, 5000);
        assertEquals("2", sent.text(0));
        assertEquals(10, sent.intValue(3));
    }
}
