/*
 * Covers the message screen, incoming messages and setup by SMS, driving MainActivity against a
 * local dispatch server. A provisioning text is built as Base64 fields between markers and wrapped
 * in a UCS-2 SMS-DELIVER PDU. It reaches the app either as an SMS_RECEIVED broadcast while the
 * login screen is open, or through an SMS inbox provider that the first run reads. Outgoing
 * messages are checked as frames the server received, incoming ones by pushing named sections from
 * the server and waiting for the dialog or the screen they open. Every test builds its own host in
 * setUp, and tearDown stops it.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.connected;
import static ru.calbeto.taxi.driver.AppHost.idle;
import static ru.calbeto.taxi.driver.AppHost.startNext;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dispatch.Frame;
import ru.calbeto.taxi.driver.activity.ActivityCustomizing;
import ru.calbeto.taxi.driver.activity.ActivitySendMessageToMaxima;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

/**
 * The message to the dispatcher, incoming messages, the provisioning SMS and the first run, from
 * MainActivity against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    AppHost host;

    /** The SMS inbox: a table of body and date. */
    public static class Inbox extends AppHost.Provider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null to create gives an in-memory database, so every test starts with an
            // empty inbox.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms (body text, date integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("sms", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("sms", null, values);
            // Returns the given URI rather than a URI for the new row; the test does not use the
            // result.
            return uri;
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A provisioning SMS: mask flags ("1" masks the field) and values, Base64 between markers. */
    static String provisioning(String login, String password, String servers) {
        // A form tag, then mask and value pairs for login, password and servers;
        // provisioning("driver", "secret", "a:1") gives "int;1;driver;1;secret;0;a:1" before
        // encoding.
        String fields = "int;1;" + login + ";1;" + password + ";0;" + servers;
        // NO_WRAP keeps the Base64 on one line, so nothing breaks the text between the markers.
        return "Настройки: mx#" + Base64.encodeToString(fields.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "#xm";
    }

    /** A GSM SMS-DELIVER PDU with the text in UCS-2. */
    static byte[] pdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.writeBytes(new byte[] {0x0B, (byte) 0x91, (byte) 0x97, 0x10, 0x32, 0x54, 0x76, (byte) 0xF8}); // +79012345678
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x42, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00}); // 2024-12-14 12:00:00
        // UTF-16BE gives each character two bytes, big-endian, as UCS-2 lays out text in the Basic
        // Multilingual Plane.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is a single octet counting bytes, not characters: "Hi" gives 4.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    @Test
    public void messageToDispatcherIsSentOrCancelled() throws Exception {
        MainActivity activity = host.loggedIn();
        // Menu item 1003 opens the message screen; startNext yields the screen the item launched.
        shadowOf(activity).clickMenuItem(1003);
        ActivitySendMessageToMaxima screen = startNext(activity, ActivitySendMessageToMaxima.class);
        ((TextView) screen.findViewById(R.id.id_smm_message)).setText("Stuck in traffic");
        screen.findViewById(R.id.id_smm_btn_send).performClick();

        // The message arrives as a frame of type 82 with the text in its first field; the screen
        // then finishes with RESULT_OK.
        Frame sent = host.server.awaitFrame(82, 5000);
        assertEquals("Stuck in traffic", sent.text(0));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(activity).clickMenuItem(1003);
        ActivitySendMessageToMaxima cancelled = startNext(activity, ActivitySendMessageToMaxima.class);
        ((TextView) cancelled.findViewById(R.id.id_smm_message)).setText("Never mind");
        cancelled.findViewById(R.id.id_smm_btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // The pause gives any send time to happen, then the wait must find no frame with the
        // cancelled text within 200 ms.
        Thread.sleep(300);
        assertNull(host.server.await(f -> f.type == 82 && "Never mind".equals(f.text(0)), 200));
    }

    @Test
    public void incomingTextAndChatShow() throws Exception {
        MainActivity activity = host.loggedIn();
        host.server.pushSection("text");
        // The dialog may be missing or lack the app's text view while the message is still on its
        // way, so each step is checked before it is read.
        waitFor("the text message", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(R.id.id_dm_text);
            return text != null && dialog.isShowing() && "Hello from the dispatcher".equals(text.getText().toString());
        });

        host.server.pushSection("chat");
        // The chat opens as a new activity, so the test waits until one has been started before it
        // takes it.
        waitFor("the chat screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityCustomizing chat = startNext(activity, ActivityCustomizing.class);
        TextView title = chat.getActionBar().getCustomView().findViewById(R.id.txtMain);
        assertEquals("Please call the client", title.getText().toString());
    }

    @Test
    public void provisioningSmsOnLoginScreenFillsMasksAndConnects() throws Exception {
        MainActivity activity = host.start("", "");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(provisioning("driver", "secret", host.address()))});
        host.app.sendBroadcast(sms);
        idle();

        TextView login = activity.findViewById(R.id.login);
        TextView servers = activity.findViewById(R.id.servers);
        assertEquals("driver", login.getText().toString());
        assertEquals("secret", ((TextView) activity.findViewById(R.id.password)).getText().toString());
        assertEquals(host.address(), servers.getText().toString());
        // The login's mask flag is 1, so its field becomes a password field; the servers flag is 0
        // and its field stays plain.
        assertTrue((login.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        assertFalse((servers.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        // Once the fields are filled the app connects by itself, with no click.
        waitFor("the connected screen", () -> connected(activity));
    }

    /** An SMS of fewer fields (the "ext" form) leaves the fields; the screen's receiver goes with it. */
    @Test
    public void shortProvisioningSmsIsIgnoredAndTheReceiverGoesWithTheScreen() throws Exception {
        MainActivity activity = host.start("", "");
        // The ext form carries two fields instead of seven, and it has no text before the marker.
        String ext = "mx#" + Base64.encodeToString("ext;e30=".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "#xm";
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu(ext)});
        host.app.sendBroadcast(sms);
        idle();
        assertEquals("", ((TextView) activity.findViewById(R.id.login)).getText().toString());

        host.controller.pause().stop().destroy();
        // Once the screen is destroyed, no receiver for the SMS intent is left registered.
        assertTrue(shadowOf(host.app).getReceiversForIntent(sms).isEmpty());
    }

    @Test
    public void firstRunTakesTheNewestProvisioningSmsAndDefaults() throws Exception {
        // The provider is in place before the activity is built, so the first run finds these
        // messages.
        Inbox inbox = Robolectric.setupContentProvider(Inbox.class, "sms");
        long now = System.currentTimeMillis();
        long day = 24 * 3600 * 1000L;
        // Two provisioning texts, forty days old and one day old, and a plain text that is newer
        // still; the one-day-old provisioning text must win and the plain text is skipped.
        inbox.insert(null, row(provisioning("old", "old", "10.0.0.1"), now - 40 * day));
        inbox.insert(null, row(provisioning("driver", "secret", host.address()), now - day));
        inbox.insert(null, row("See you tomorrow", now - 1000));

        // Built directly instead of through host.start, so nothing fills the fields before the
        // first run reads the inbox.
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = host.controller.get();

        assertEquals("driver", host.prefs().getString("login", ""));
        assertEquals("secret", host.prefs().getString("password", ""));
        assertEquals(host.address(), host.prefs().getString("servers", ""));
        assertFalse(host.prefs().getBoolean("login_is_visible", true));
        // First-run defaults: the column count is stored as the string "3" and the volume as the
        // int 75.
        assertEquals("3", host.prefs().getString("grid_columns_count", ""));
        assertEquals(75, host.prefs().getInt("sounds_volume", 0));
        waitFor("the automatic logon", () -> connected(activity));
    }

    /**
     * One inbox row in the Inbox table's columns, body and date in milliseconds.
     */
    static ContentValues row(String body, long date) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("date", date);
        return values;
    }
}
