/*
 * Drives the driver app's login screen and its connected screen under Robolectric. Each test
 * builds an AppHost that starts MainActivity next to a local dispatch server on a loopback port.
 * Connecting happens off the main thread, so tests click, run the main looper with idle, then poll
 * with waitFor until a dialog, tab or indicator appears. Server-side checks read the frames the
 * server recorded, where a frame of type 0 is a login. The shared host field is what tearDown
 * stops, so any test that builds a host must store it there.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.connected;
import static ru.calbeto.taxi.driver.AppHost.idle;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import dispatch.Frame;
import ru.calbeto.server.config.ServerAddress;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.TaxiService;

/**
 * Start, log in, refusal, cancel, lost link and the main menu, from MainActivity against the
 * stand-in dispatch server on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Set by start or directly by a test; stays null in tests that never build a host, and
     * tearDown then does nothing.
     */
    AppHost host;

    @After
    public void tearDown() {
        if (host == null) {
            return;
        }
        // After a theme switch the controller holds the recreated activity, and after the exit
        // test it may already be destroyed; the check keeps the controller from destroying it
        // twice.
        if (host.controller != null && !host.controller.get().isDestroyed()) {
            host.controller.pause().stop().destroy();
        }
        host.stop();
    }

    /**
     * The login and password given here are what the connect button then sends, as the refusal
     * test shows without typing anything.
     */
    MainActivity start(String login, String password) throws Exception {
        host = new AppHost();
        return host.start(login, password);
    }

    /**
     * Returns null for dialogs that lack the app's message view, so callers may pass whatever
     * dialog was shown last.
     */
    static String dialogText(Dialog dialog) {
        TextView text = dialog.findViewById(R.id.id_dm_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * A prefix match lets callers ignore the variable tail, such as the version number after
     * "Версия: " or the reason after the refusal's first line.
     */
    static boolean showsText(String prefix) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialogText(dialog) != null && dialogText(dialog).startsWith(prefix);
    }

    static void clickConnect(MainActivity activity) {
        // idle afterwards runs the queued main-thread work, so the connecting dialog is already
        // showing when the caller looks at it.
        activity.findViewById(R.id.connect_button).performClick();
        idle();
    }

    static View connectionLost(MainActivity activity) {
        // The indicator sits in the action bar's custom view, not in the activity's content.
        return activity.getActionBar().getCustomView().findViewById(R.id.imgConnectionLost);
    }

    @Test
    public void startShowsLoginScreen() throws Exception {
        MainActivity activity = start("", "");

        for (int id : new int[] {R.id.login, R.id.password, R.id.servers, R.id.connect_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The connect button is as tall as its icon and the caption under it need.
        View connect = activity.findViewById(R.id.connect_button);
        // Measuring at the laid-out width with an unbounded height yields the height the content
        // asks for; if it exceeded the given height, the caption would be cut off.
        connect.measure(View.MeasureSpec.makeMeasureSpec(connect.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(connect.getMeasuredHeight() <= connect.getHeight());
        assertFalse(connected(activity));
    }

    @Test
    public void loginAppliesSettingsAndShowsTabs() throws Exception {
        MainActivity activity = start("", "");
        ((TextView) activity.findViewById(R.id.login)).setText("driver");
        ((TextView) activity.findViewById(R.id.password)).setText("secret");
        ((TextView) activity.findViewById(R.id.servers)).setText(host.address());
        clickConnect(activity);
        // The connecting dialog is up right after the click, before the server has answered.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        waitFor("the connected screen", () -> connected(activity));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With the default AppHost the ping timeout ends up at 60000 ms; AppHost(2) in the
        // lost-link test yields 2 s instead.
        assertEquals(60000, TaxiService.pingTimeout);
        // The typed server address is saved to preferences on a successful login.
        assertEquals(host.address(), host.prefs().getString("servers", ""));
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        String[][] tabs = {{"status", "Статус"}, {"areas", "Районы"}, {"menu", "Меню"}};
        for (String[] tab : tabs) {
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tab[0]);
            assertEquals(tab[1], ((TextView) shadowOf(spec).getIndicatorAsView()).getText().toString());
        }
        assertEquals("status", tabHost.getCurrentTabTag());
        assertTrue(((ViewGroup) activity.findViewById(R.id.tab1)).getChildCount() > 0);
        assertNotNull(((AdapterView) activity.findViewById(R.id.areas_items)).getAdapter());
        // The tabs replace the login layout, so the login field is no longer in the hierarchy.
        assertNull(activity.findViewById(R.id.login));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MainActivity activity = start("driver", "wrong");
        clickConnect(activity);

        // The refusal joins a fixed first line and the server's reason with a newline.
        waitFor("the refusal with its reason", () -> showsText("Подключение не удалось:\nНеверный логин или пароль"));
        assertFalse(connected(activity));
    }

    @Test
    public void emptyLoginIsCaughtBeforeConnecting() throws Exception {
        MainActivity activity = start("", "secret");
        clickConnect(activity);

        waitFor("the error dialog", () -> showsText("Не задан логин/пароль"));
        // No login frame reaches the server within 200 ms, so the empty field is caught on the
        // device before any link is opened.
        assertNull(host.server.awaitFrame(0, 200));
    }

    @Test
    public void cancelWhileConnectingStopsTheAttempt() throws Exception {
        // A server that takes the connection and never answers the login.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            MainActivity activity = start("driver", "secret");
            ((TextView) activity.findViewById(R.id.servers)).setText("127.0.0.1:" + silent.getLocalPort());
            clickConnect(activity);
            AlertDialog connecting = (AlertDialog) ShadowDialog.getLatestDialog();
            // accept blocks until the client has opened the link, so the cancel below comes while
            // the login is actually in flight.
            Socket client = silent.accept();

            connecting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            waitFor("the cancel dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());

            // The client closes the link: its login, then end of stream.
            InputStream in = client.getInputStream();
            // Without the timeout, a client that never closed its side would hang the test instead
            // of failing it with a SocketTimeoutException.
            client.setSoTimeout(5000);
            // read returns -1 only once the client has closed the link; every byte before that is
            // its login.
            while (in.read() >= 0) {
                // the login frame
            }
            assertFalse(connecting.isShowing());
            assertFalse(connected(activity));
        }
    }

    @Test
    public void lostLinkShowsIndicatorUntilReconnected() throws Exception {
        // A 2 s ping timeout, so that the silent link is noticed soon.
        host = new AppHost(2);
        // loggedIn returns the activity already on the connected screen, with the indicator
        // hidden.
        MainActivity activity = host.loggedIn();
        assertEquals(View.GONE, connectionLost(activity).getVisibility());

        // The server drops the links; the client notices only through the 2 s ping timeout.
        host.server.disconnectClients();
        waitFor("the lost-connection indicator", () -> connectionLost(activity).getVisibility() == View.VISIBLE);

        // Connection attempts are at least 20 s apart.
        Thread.sleep(18000);
        waitFor("the reconnect", () -> connectionLost(activity).getVisibility() == View.GONE);
        // received() still holds every frame since the start, since nothing cleared it. Exactly
        // two logins means the first one plus a single reconnect; more would mean extra attempts
        // inside the gap.
        int logins = 0;
        for (Frame f : host.server.received()) {
            logins += f.type == 0 ? 1 : 0;
        }
        assertEquals(2, logins);
    }

    @Test
    public void anExhaustedAddressListGivesNoAddress() {
        ServerAddress addresses = new ServerAddress(2, "");
        // A comma-separated list; nextAddress hands out the entries in order.
        addresses.setAddressText("127.0.0.1:25000,127.0.0.2:25000");
        // Once both addresses are used up, further calls keep returning an empty string rather
        // than wrapping round to the first.
        for (String expected : new String[] {"127.0.0.1:25000", "127.0.0.2:25000", "", ""}) {
            assertEquals(expected, addresses.nextAddress());
        }
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void menuAboutThemeAndExit() throws Exception {
        MainActivity activity = start("", "");

        shadowOf(activity).clickMenuItem(R.id.menu__id_item__about);
        idle();
        // The about dialog's text begins with the version label.
        assertTrue(showsText("Версия: "));

        shadowOf(activity).clickMenuItem(R.id.menu__id_item__set_theme__switch);
        // The theme switch recreates the activity, so the controller now holds a new instance.
        idle();
        // Recreated in the night theme, still on the login screen.
        MainActivity night = host.controller.get();
        assertNotSame(activity, night);
        assertEquals(R.style.AppTheme_Night, (int) shadowOf(night).callGetThemeResId());
        assertNotNull(night.findViewById(R.id.login));
        // The replaced activity shows up among the unbound connections, so recreating it released
        // its binding to the service.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(activity));

        // Back does not leave at once; it opens a confirmation dialog.
        night.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выйти?", dialogText(exit));
        float textSize = night.getResources().getDimension(R.dimen.dialog_buttons_text_height);
        // The hdpi qualifier fixes which dimension value is resolved; both buttons must use it,
        // within a float tolerance of 0.01.
        assertEquals(textSize, exit.getButton(DialogInterface.BUTTON_POSITIVE).getTextSize(), 0.01f);
        assertEquals(textSize, exit.getButton(DialogInterface.BUTTON_NEGATIVE).getTextSize(), 0.01f);
        // Confirming finishes the activity and makes the service stop itself.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(night.isFinishing());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // Stopped and unbound, the service is destroyed: everything was stopped once, with no error.
        host.service.destroy();
        // Any log line starting with this text would mean some part failed while stopping.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("Ошибка при остановке")));
    }

    @Test
    public void themeSwitchWhileLoggedInKeepsOneConnectedScreen() throws Exception {
        host = new AppHost();
        MainActivity activity = host.loggedIn();

        shadowOf(activity).clickMenuItem(R.id.menu__id_item__set_theme__switch);
        idle();
        MainActivity night = host.controller.get();
        assertNotSame(activity, night);
        waitFor("the connected screen", () -> connected(night));
        ViewGroup content = night.findViewById(R.id.flContent);
        // Exactly one child in the content frame: the recreated activity shows one connected
        // screen, not a second copy on top of the first.
        assertEquals(1, content.getChildCount());
        assertNotNull(content.getChildAt(0).findViewById(android.R.id.tabhost));
        // The areas grid, built before the service was bound, still gets its table.
        waitFor("the areas", () -> night.findViewById(R.id.areas_items).isEnabled());
    }

    @Test
    public void monitorActivityOpensWithItsLayout() {
        // Built on its own with no host, so host stays null and tearDown returns early.
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        assertNotNull(monitor.findViewById(R.id.monitor_title));
    }
}
