/*
 * Drives the settings, sound-settings, SOS and day/night features through MainActivity, checking
 * the preferences they write, the grid and theme they change and the frames that reach
 * host.server. Each test gets a fresh AppHost from setUp, which also clears the static theme
 * override that otherwise carries over between activities. tearDown puts back the ServerConfig
 * singleton fields the tests change and stops the host, because that singleton outlives the test
 * instance. The static helpers click preferences, search view trees and fetch dialogs the same way
 * for every test.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.idle;
import static ru.calbeto.taxi.driver.AppHost.menu;
import static ru.calbeto.taxi.driver.AppHost.startNext;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import dispatch.Frame;
import ru.calbeto.taxi.driver.activity.ActivityBase;
import ru.calbeto.taxi.driver.activity.ActivitySelectFile;
import ru.calbeto.taxi.driver.dialogs.NumberPickerPreference;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.DateUtil;
import ru.calbeto.taxi.driver.util.FileStorage;

/**
 * The settings, sound settings, SOS and day/night jobs, from MainActivity against the stand-in
 * dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Replaced before every test and stopped after it; everything the tests start (activities,
     * server, preferences) is reached through it.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The theme a screen switched to is kept for the screens after it; start from none.
        Field override = ActivityBase.class.getDeclaredField("themeOverride");
        // setInt is given a null target, which only works because the field is static.
        override.setAccessible(true);
        override.setInt(null, 0);
    }

    @After
    public void tearDown() {
        // autoTheme, nightHour, nightMinute and allowedTypes are the fields the SOS and
        // night-theme tests set; they are reset before the host stops so the next test starts from
        // these values.
        ServerConfig config = ServerConfig.getInstance();
        config.autoTheme = false;
        config.nightHour = 23;
        config.nightMinute = 0;
        config.allowedTypes = null;
        host.stop();
    }

    /** Clicks the preference as a tap on its row does. */
    static void click(PreferenceActivity screen, String key) {
        // The root adapter lists the preference rows in display order, so the loop index is also
        // the position onItemClick expects.
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // Only the position is used, so the view arguments can be null; idle() then runs
                // whatever the click posted, such as a dialog or an activity start.
                root.onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        // A key that matches no row fails the test at once instead of clicking nothing.
        throw new AssertionError("no preference " + key);
    }

    /**
     * Depth-first, parent before children: returns root itself if it has the type, otherwise the
     * first match among its descendants, or null if there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsRelayTheGridAndPickTheTheme() throws Exception {
        MainActivity activity = host.loggedIn();
        shadowOf(activity).clickMenuItem(R.id.menu__id_item__settings);
        // Settings are opened for a result with request code 1; MainActivity reacts when that
        // result comes back.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OptionsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);

        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, request.intent).setup().get();
        ((ListPreference) options.findPreference("grid_columns_count")).setValue("4");
        ((ListPreference) options.findPreference("theme_day")).setValue("1");
        options.finish();
        // The result is CANCELED and carries no data, yet the grid is still rebuilt, so
        // MainActivity rereads the preferences whatever the result code is.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();

        GridView grid = activity.findViewById(R.id.menu_items);
        assertEquals(4, grid.getNumColumns());
        // The column count changes, but the number of items stays at 12.
        assertEquals(12, grid.getAdapter().getCount());
        // The theme is read from a newly created MainActivity, because the choice applies to
        // screens created after it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(R.style.AppTheme_Night, (int) shadowOf(next).callGetThemeResId());
    }

    @Test
    public void soundListsOfferTheFilesOfThePickedFolder() throws Exception {
        File folder = new File(FileStorage.defaultFolder(), "Sounds");
        folder.mkdirs();
        // Two files in the folder, so the sound list can be checked for order and for its values.
        assertTrue(new File(folder, "horn.wav").createNewFile() && new File(folder, "ring.wav").createNewFile());
        MainActivity activity = host.start("", "");
        shadowOf(activity).clickMenuItem(R.id.menu__id_item__settings);
        OptionsActivity options = startNext(activity, OptionsActivity.class);
        click(options, "sounds");
        OptionsActivity_Signals signals = startNext(options, OptionsActivity_Signals.class);

        click(signals, signals.getString(R.string.sound_path_key));
        Intent pick = shadowOf(signals).getNextStartedActivity();
        ActivitySelectFile picker = Robolectric.buildActivity(ActivitySelectFile.class, pick).setup().get();
        ListView rows = picker.getListView();
        // The loop does not stop at the match; only the row whose name is "Sounds" gets clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if ("Sounds".equals(((TextView) row.findViewById(R.id.id_li_fs_tv_file_name)).getText().toString())) {
                rows.performItemClick(row, i, i);
            }
        }
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker is expected to finish once the folder is confirmed in its dialog.
        idle();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass a result between separately built activities, so the picker's
        // result code and intent are handed to the signals screen by hand.
        shadowOf(signals).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(folder.getAbsolutePath(), host.prefs().getString("sound_path", ""));
        // The names become the entries and the absolute paths become the entry values, listed in
        // name order: horn.wav, then ring.wav.
        ListPreference sound = (ListPreference) signals.findPreference("KEY_100146");
        assertArrayEquals(new CharSequence[] {"horn.wav", "ring.wav"}, sound.getEntries());
        assertEquals(new File(folder, "ring.wav").getAbsolutePath(), sound.getEntryValues()[1]);

        click(signals, "sounds_volume");
        AlertDialog volume = (AlertDialog) latestDialog();
        // Progress is a percentage of the music stream's maximum, rounded down by integer
        // division; with a maximum of 15, 15 * 40 / 100 = 6.
        find(volume.getWindow().getDecorView(), SeekBar.class).setProgress(40);
        volume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AudioManager audio = (AudioManager) host.app.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A slider whose default is 50 still offers the values below it.
        signals.getPreferenceScreen().addPreference(new NumberPickerPreference(signals, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "floor").addAttribute(android.R.attr.defaultValue, "50").build()));
        idle();
        // The new preference is only reachable after idle(), once the screen's adapter shows it.
        click(signals, "floor");
        AlertDialog floor = (AlertDialog) latestDialog();
        find(floor.getWindow().getDecorView(), SeekBar.class).setProgress(20);
        floor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 20 is stored even though it is below the default of 50, so the slider's range starts
        // below the default.
        assertEquals(20, host.prefs().getInt("floor", 0));
    }

    /**
     * Matches frames of type 58 whose first byte value is 21 and whose field 1 is present exactly
     * when on is true.
     */
    static boolean isAlert(Frame f, boolean on) {
        return f.type == 58 && f.byteValue(0) == 21 && f.has(1) == on;
    }

    @Test
    public void sosFromVolumeKeysAndMenuReachesTheServer() throws Exception {
        MainActivity activity = host.loggedIn();
        // Item 1001 appears when no alert is active; it is gone while an alert is active and
        // returns once 1002 ends the alert.
        assertNotNull(menu(activity).findItem(1001));

        // Volume up followed by volume down raises the alert without any menu action.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // await waits up to 5000 ms for a frame that matches; that frame's intValue(1) must be 1.
        assertEquals(1, host.server.await(f -> isAlert(f, true), 5000).intValue(1));
        idle();
        assertNull(menu(activity).findItem(1001));

        shadowOf(activity).clickMenuItem(1002);
        assertNotNull(host.server.await(f -> isAlert(f, false), 5000));
        idle();
        assertNotNull(menu(activity).findItem(1001));

        // Settings tag 21 lists the allowed types: SOS (21) stays, minimize (155) goes.
        ServerConfig.getInstance().allowedTypes = new Vector<Integer>(Arrays.asList(21));
        // The menu is rebuilt from allowedTypes each time menu() reads it, so no restart is
        // needed.
        assertNotNull(menu(activity).findItem(1001));
        assertNull(menu(activity).findItem(1005));
    }

    @Test
    public void timedSwitchTurnsNightOnAndMenuTurnsItOff() throws Exception {
        // The night choice is stored before start, so the first screen can only show the day
        // style.
        host.prefs().edit().putString("theme_night", "1").commit();
        MainActivity activity = host.start("", "");
        assertEquals(R.style.AppTheme_Day, (int) shadowOf(activity).callGetThemeResId());
        assertFalse(menu(activity).findItem(1004).isChecked());
        ServerConfig config = ServerConfig.getInstance();
        // The night starts at the current hour, and the switch is on (as menu item 1004 sets it).
        config.nightHour = (byte) DateUtil.getDateParts(config.getAdjustedTime())[2];
        config.nightMinute = 0;
        config.autoTheme = true;

        // The theme change recreates the activity, so the current one is always read through
        // host.controller rather than the original reference.
        waitFor("the night theme", () -> shadowOf(host.controller.get()).callGetThemeResId() == R.style.AppTheme_Night);
        MainActivity night = host.controller.get();
        assertTrue(menu(night).findItem(1004).isChecked());
        shadowOf(night).clickMenuItem(1004);
        // Clicking the checked item turns autoTheme off in the shared config and unchecks the item
        // on the current screen.
        assertFalse(config.autoTheme);
        assertFalse(menu(host.controller.get()).findItem(1004).isChecked());
    }
}
