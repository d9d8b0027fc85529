/*
 * Tests the screens the server builds, including the order list, the menu and zones grids, message
 * templates, an input form and a two-button alert, under Robolectric with a fresh AppHost per
 * test. Each test logs in, pushes a named section from the dispatch server, and waits with
 * AppHost.waitFor until a row or cell shows. It then taps a row, cell or button and awaits the
 * frame of the expected type with the text and numbers the tap should carry. shows and cell read
 * rows through the adapter's getView rather than the laid-out children, so they find items that
 * are not on screen. The grid tests shrink the grid through preferences so that paging can be
 * checked.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import dispatch.Frame;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.activity.ActivityCustomizing;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.ChoiceItem;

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
        // A null list or adapter counts as not shown, so this can be polled before the screen
        // exists.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, which works without layout.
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
        // Row 1 is clicked by view, position and id, which are all 1.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListView commands = choices.getListView();
        assertEquals(2, commands.getAdapter().getCount());
        assertEquals("Take", commands.getAdapter().getItem(0));
        commands.performItemClick(commands.getChildAt(0), 0, 0);

        // Choosing "Take" sends a type 65 frame whose text field 0 is "2" and whose int field 3 is
        // 10.
        Frame sent = host.server.awaitFrame(65, 5000);
        assertEquals("2", sent.text(0));
        assertEquals(10, sent.intValue(3));

        // A table reply (19) without a table is no error for the list.
        ServiceBus.getInstance().post(new Message2(19, null));
        AppHost.idle();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("\"table\" is null")));
    }

    /** The position of the grid cell whose text starts with text, or -1. */
    static int cell(GridView grid, String text) {
        // A null grid or adapter gives -1, so this can be polled before the grid is filled.
        // startsWith is used because a cell's text may carry more after the name.
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.id_ib_text);
            if (name != null && name.getText().toString().startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    static void click(GridView grid, int position) {
        // The cell view is made fresh from the adapter, and the position is used as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void menuGridShowsTheStateCommandsPagesAndSendsTheTappedOne() throws Exception {
        MainActivity activity = host.loggedIn();
        // A 1 × 1 grid shows one cell per page. The preferences only take effect once
        // onSettingsChanged runs.
        host.prefs().edit().putString("grid_rows_count", "1").putString("grid_columns_count", "1").commit();
        ServiceBus.getInstance().onSettingsChanged(); // as the options screen does
        host.server.pushSection("order-list");
        waitFor("the order rows", () -> shows(activity.findViewById(R.id.cl_lv_content), "Mira 5"));
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("menu");
        AppHost.idle();

        GridView grid = activity.findViewById(R.id.menu_items);
        ImageView icon = grid.getAdapter().getView(cell(grid, "Online"), null, grid).findViewById(R.id.id_ib_image);
        // The cell's icon must come from the move_online_64 drawable.
        assertEquals(R.drawable.move_online_64, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // "Break" is on a later page, so it is not in the adapter until the right button pages on.
        assertEquals(-1, cell(grid, "Break"));
        activity.findViewById(R.id.menu_button_right).performClick();
        click(grid, cell(grid, "Break"));
        // Tapping "Break" sends a type 58 frame with first byte 5.
        assertNotNull(host.server.await(f -> f.type == 58 && f.byteValue(0) == 5, 5000));
    }

    @Test
    public void zonesGridShowsTheZonesWithCountsPagesAndSendsTheTappedOne() throws Exception {
        MainActivity activity = host.loggedIn();
        // One row of two cells: "Center" is on the first page and "Station" only after paging
        // right.
        host.prefs().edit().putString("grid_rows_count", "1").putString("grid_columns_count", "2").commit();
        ServiceBus.getInstance().onSettingsChanged(); // as the options screen does
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("areas");
        GridView grid = activity.findViewById(R.id.areas_items);
        waitFor("the zones", () -> cell(grid, "Center") >= 0);
        assertEquals(-1, cell(grid, "Station"));
        activity.findViewById(R.id.areas_button_right).performClick();
        TextView station = grid.getAdapter().getView(cell(grid, "Station"), null, grid).findViewById(R.id.id_grid_cell_common_text);
        // The cell's common text shows the zone's counts, "3, 1".
        assertEquals("3, 1", station.getText().toString());
        // After the options change the one row of cells takes the grid's whole height.
        AppHost.idle();
        // Idling lets the grid lay out; with one row, that row's cell is as tall as the grid
        // itself.
        assertEquals(grid.getHeight(), grid.getChildAt(0).getHeight());

        click(grid, cell(grid, "Station"));
        Frame sent = host.server.awaitFrame(65, 5000);
        // Tapping a zone sends a type 65 frame with text "3" and byte field 2 equal to 0x25.
        assertEquals("3", sent.text(0));
        assertEquals(0x25, sent.byteValue(2));
    }

    @Test
    public void standardMessagesPutTheTappedTemplateInTheBoxAndSendIt() throws Exception {
        MainActivity activity = host.loggedIn();
        host.server.pushSection("messages-state");
        waitFor("the messages button", () -> activity.findViewById(R.id.cl_b_first_command) != null
                && "Messages".equals(((TextView) activity.findViewById(R.id.cl_b_first_command)).getText().toString()));
        activity.findViewById(R.id.cl_b_first_command).performClick();
        waitFor("the messages screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // startNext builds the recorded messages screen, since Robolectric does not open it.
        ActivityCustomizing screen = AppHost.startNext(activity, ActivityCustomizing.class);
        ListView templates = screen.findViewById(R.id.id_sm_list);
        waitFor("the templates", () -> shows(templates, "Stuck in traffic"));
        waitFor("the send button", () -> "Send".equals(((TextView) screen.findViewById(R.id.id_sm_btn_send)).getText().toString()));

        // With an empty box the app shows a toast and sends nothing; no type 63 frame arrives
        // within 300 ms.
        screen.findViewById(R.id.id_sm_btn_send).performClick();
        assertEquals("Текст сообщения отсутствует", ShadowToast.getTextOfLatestToast());
        assertNull(host.server.await(f -> f.type == 63, 300));

        // Tapping template position 1 copies its text into the message box, and sending then puts
        // that text in field 0 of the type 63 frame.
        templates.performItemClick(null, 1, 1);
        assertEquals("Stuck in traffic", ((EditText) screen.findViewById(R.id.id_sm_message)).getText().toString());
        screen.findViewById(R.id.id_sm_btn_send).performClick();
        assertEquals("Stuck in traffic", host.server.awaitFrame(63, 5000).text(0));
    }

    /** The server's view (message 13) opens ActivityCustomizing, which routes its commands. */
    @Test
    public void inputFormRefusesAnEmptyRequiredFieldAndSendsTheValues() throws Exception {
        MainActivity activity = host.loggedIn();
        host.server.pushSection("input-form");
        waitFor("the form screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityCustomizing form = AppHost.startNext(activity, ActivityCustomizing.class);
        ListView fields = form.findViewById(R.id.id_iq_list);
        // The form shows four fields; the first button's caption is "Закрыть".
        assertEquals(4, fields.getAdapter().getCount());
        // The form's commands: close (7) on the first button, submit on the second.
        assertEquals("Закрыть", ((TextView) form.findViewById(R.id.iq_b_first_command)).getText().toString());

        // Submitting with the required Comment field empty opens a warning naming it, and no type
        // 59 frame goes out within 300 ms.
        form.findViewById(R.id.iq_b_second_command).performClick();
        AppHost.idle();
        TextView warning = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.id_dm_text);
        assertTrue(warning.getText().toString().endsWith(": Comment*"));
        assertNull(host.server.await(f -> f.type == 59, 300));

        // The row's views carry the field's id once bound: the text box is the row's second view.
        // A scroll hands the first row to the fourth field; what was typed before stays.
        ViewGroup row = (ViewGroup) fields.getAdapter().getView(0, null, fields);
        ((EditText) row.getChildAt(1)).setText("All fine");
        ((EditText) ((ViewGroup) fields.getAdapter().getView(3, row, fields)).getChildAt(1)).setText("Lukoil 12");
        form.findViewById(R.id.iq_b_second_command).performClick();
        // Field 2 holds the values in order, the first field's then the fourth's. Int field 0 is
        // 12 and int field 4 is 300.
        Frame sent = host.server.awaitFrame(59, 5000);
        assertEquals("All fine", sent.text(2));
        assertEquals("Lukoil 12", new String(sent.all(2).get(1), StandardCharsets.UTF_8));
        assertEquals(12, sent.intValue(0));
        assertEquals(300, sent.intValue(4));
        // Submit is the form's locked code: after the values the screen closes, cancelled.
        assertTrue(form.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        // Started without a view's id, the screen opens with nothing in it.
        Robolectric.buildActivity(ActivityCustomizing.class).setup();
    }

    /** No packet builds a two-button alert: the test opens one the way the program opens views. */
    @Test
    public void twoButtonAlertShowsItsCaptionAndRunsEachButtonsAction() throws Exception {
        MainActivity activity = host.loggedIn();
        // Two counters, one for each button's action, incremented by the lambdas.
        int[] ran = new int[2];
        // The item is opened through the same bus call the app uses for its views, so it arrives
        // as a started ActivityCustomizing.
        ServiceBus.getInstance().openView(new ChoiceItem("alert", "Go on?", "Yes", v -> ran[0]++, "No", v -> ran[1]++));
        waitFor("the alert screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityCustomizing alert = AppHost.startNext(activity, ActivityCustomizing.class);
        assertEquals("Go on?", ((TextView) alert.findViewById(R.id.ca_v_content_text)).getText().toString());
        alert.findViewById(R.id.ca_b_first_command).performClick();
        // Each button runs only its own action, once per click.
        assertArrayEquals(new int[] {1, 0}, ran);
        alert.findViewById(R.id.ca_b_second_command).performClick();
        assertArrayEquals(new int[] {1, 1}, ran);
    }
}
