package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import dispatch.DispatchServer;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.TaxiService;

/**
 * Start, log in, refusal, cancel, lost link and the main menu, from MainActivity against the
 * stand-in dispatch server on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    Application app;
    DispatchServer server;
    ServiceController<TaxiService> serviceController;
    ActivityController<MainActivity> controller;

    static long t0 = System.nanoTime();
    static void T(String w) { System.out.println("TIME " + w + " " + (System.nanoTime() - t0) / 1000000); }

    @Before
    public void setUp() throws Exception {
        T("setUp");
        app = RuntimeEnvironment.getApplication();
        server = DispatchServer.start(0);
        // Robolectric, the host, runs no services by itself: create the app's service as Android
        // would, and have bindService hand out its binder.
        serviceController = Robolectric.buildService(TaxiService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TaxiService.class), serviceController.get().onBind(null));
    }

    @After
    public void tearDown() {
        T("tearDown");
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        T("destroyed");
        serviceController.get().shutdownService();
        T("shut");
        server.stop();
        T("stopped");
    }

    MainActivity start(String login, String password, String servers) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("login", login).putString("password", password).putString("servers", servers)
                .putBoolean("disable_autologon", true).commit();
        T("start");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        T("started");
        return controller.get();
    }

    String address(int port) {
        return "127.0.0.1:" + port;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 10000, condition);
    }

    void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        for (long i = 0; i < millis / 20; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static String dialogText(Dialog dialog) {
        TextView text = dialog.findViewById(R.id.id_dm_text);
        return text == null ? null : text.getText().toString();
    }

    static boolean showsText(String prefix) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialogText(dialog) != null && dialogText(dialog).startsWith(prefix);
    }

    static TabHost tabs(MainActivity activity) {
        return activity.findViewById(android.R.id.tabhost);
    }

    void clickConnect(MainActivity activity) {
        activity.findViewById(R.id.connect_button).performClick();
        idle();
    }

    MainActivity loggedIn() throws InterruptedException {
        MainActivity activity = start("driver", "secret", address(server.port()));
        clickConnect(activity);
        waitFor("the connected screen", () -> tabs(activity) != null);
        return activity;
    }

    View connectionLost(MainActivity activity) {
        return activity.getActionBar().getCustomView().findViewById(R.id.imgConnectionLost);
    }

    @Test
    public void startShowsLoginScreen() {
        MainActivity activity = start("", "", "");

        for (int id : new int[] {R.id.login, R.id.password, R.id.servers, R.id.connect_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNull(tabs(activity));
    }

    @Test
    public void loginAppliesSettingsAndShowsTabs() throws InterruptedException {
        MainActivity activity = start("", "", "");
        ((TextView) activity.findViewById(R.id.login)).setText("driver");
        ((TextView) activity.findViewById(R.id.password)).setText("secret");
        ((TextView) activity.findViewById(R.id.servers)).setText(address(server.port()));
        clickConnect(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        T("clicked");
        waitFor("the connected screen", () -> tabs(activity) != null);
        T("connected");

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(60000, TaxiService.pingTimeout);
        assertEquals(address(server.port()), PreferenceManager.getDefaultSharedPreferences(app).getString("servers", ""));
        TabHost tabHost = tabs(activity);
        String[][] tabs = {{"status", "Статус"}, {"areas", "Районы"}, {"menu", "Меню"}};
        for (String[] tab : tabs) {
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tab[0]);
            assertEquals(tab[1], ((TextView) shadowOf(spec).getIndicatorAsView()).getText().toString());
        }
        assertEquals("status", tabHost.getCurrentTabTag());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.tab1)).getChildCount() > 0);
        assertNotNull(((android.widget.AdapterView) activity.findViewById(R.id.areas_items)).getAdapter());
        assertNull(activity.findViewById(R.id.login));
    }

    @Test
    public void wrongPasswordIsRefused() throws InterruptedException {
        MainActivity activity = start("driver", "wrong", address(server.port()));
        clickConnect(activity);

        waitFor("the refusal dialog", () -> showsText("Подключение не удалось"));
        assertNull(tabs(activity));
    }

    @Test
    public void emptyLoginIsCaughtBeforeConnecting() throws InterruptedException {
        MainActivity activity = start("", "secret", address(server.port()));
        clickConnect(activity);

        waitFor("the error dialog", () -> showsText("Не задан логин/пароль"));
        assertNull(server.awaitFrame(0, 200));
    }

    @Test
    public void cancelWhileConnectingStopsTheAttempt() throws Exception {
        // A server that takes the connection and never answers the login.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            MainActivity activity = start("driver", "secret", address(silent.getLocalPort()));
            clickConnect(activity);
            AlertDialog connecting = (AlertDialog) ShadowDialog.getLatestDialog();
            Socket client = silent.accept();

            connecting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            waitFor("the cancel dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());

            // The client closes the link: its login, then end of stream.
            InputStream in = client.getInputStream();
            client.setSoTimeout(5000);
            while (in.read() >= 0) {
                // the login frame
            }
            assertFalse(connecting.isShowing());
            assertNull(tabs(activity));
        }
    }

    @Test
    public void lostLinkShowsIndicatorUntilReconnected() throws Exception {
        // The same stand-in data with a 2 s ping timeout, so that the silent link is noticed soon.
        File dir = Files.createTempDirectory("dispatch").toFile();
        Files.copy(new File("stubs/dispatch/accounts.txt").toPath(), new File(dir, "accounts.txt").toPath());
        String data = new String(Files.readAllBytes(new File("stubs/dispatch/data.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(data.contains("20 b:60 "));
        Files.write(new File(dir, "data.txt").toPath(), data.replace("20 b:60 ", "20 b:2 ").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = DispatchServer.start(0, 0, dir, null);
        MainActivity activity = loggedIn();
        assertEquals(View.GONE, connectionLost(activity).getVisibility());

        server.disconnectClients();
        waitFor("the lost-connection indicator", () -> connectionLost(activity).getVisibility() == View.VISIBLE);

        // Connection attempts are at least 20 s apart.
        waitFor("the reconnect", 30000, () -> connectionLost(activity).getVisibility() == View.GONE);
        assertEquals(2, countLogins());
    }

    int countLogins() {
        int n = 0;
        for (dispatch.Frame f : server.received()) {
            if (f.type == 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void menuAboutThemeAndExit() throws InterruptedException {
        MainActivity activity = start("", "", "");

        shadowOf(activity).clickMenuItem(R.id.menu__id_item__about);
        idle();
        assertTrue(showsText("Версия: "));

        shadowOf(activity).clickMenuItem(R.id.menu__id_item__set_theme__switch);
        idle();
        MainActivity night = controller.get();
        assertEquals(R.style.AppTheme_Night, (int) shadowOf(night).callGetThemeResId());

        night.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выйти?", dialogText(exit));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(night.isFinishing());
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
    }

    @Test
    public void monitorActivityOpensWithItsLayout() {
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        assertNotNull(monitor.findViewById(R.id.monitor_title));
    }
}
