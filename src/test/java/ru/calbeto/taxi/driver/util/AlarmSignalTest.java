/*
 * Starts MainActivity through AppHost and logs it in, then closes every client connection on the
 * server side and waits for the connection-lost icon to appear. It then inspects the MediaPlayer
 * that the host's service result holds as a SignalPlayer. One test expects the chosen file to be
 * playing; the other, with the type muted first, expects no player at all.
 */
package ru.calbeto.taxi.driver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbeto.taxi.driver.AppHost.waitFor;

import android.media.MediaPlayer;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.calbeto.taxi.driver.AppHost;
import ru.calbeto.taxi.driver.MainActivity;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

/**
 * The signal of a lost link (type 5), from MainActivity logged in to the stand-in dispatch server
 * that then drops the link.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSignalTest {
    AppHost host;
    File horn;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(2);
        // Robolectric plays any sound as a 0.1 s one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // createTempFile leaves an empty file that really exists at this path; only its path is
        // checked later, as the player's data source.
        horn = File.createTempFile("horn", ".wav");
        // Type 5's sound is a file; the extended signal (sound and blinking text) is off.
        host.prefs().edit().putString("KEY_100146", horn.getAbsolutePath())
                .putBoolean("KEY_135", false).putBoolean("KEY_136", false).commit();
    }

    @After
    public void tearDown() {
        // Runs after every test, so no host or server carries over into the next one.
        host.stop();
    }

    MediaPlayer player() {
        // Casts the service's result to SignalPlayer; the player stays null while no sound has
        // been started, which both tests rely on.
        return ((SignalPlayer) host.service.get().getResult()).player;
    }

    void loseLink() throws InterruptedException {
        MainActivity activity = host.loggedIn();
        host.server.disconnectClients();
        // The icon lives in the action bar's custom view and turns visible once the app has
        // noticed the lost link.
        waitFor("the lost link", () -> activity.getActionBar().getCustomView()
                .findViewById(R.id.imgConnectionLost).getVisibility() == View.VISIBLE);
    }

    @Test
    public void lostLinkPlaysTheSoundChosenForItsType() throws Exception {
        loseLink();
        waitFor("the sound", () -> player() != null);
        // The shadow records the data source it was given, so the test checks which file was
        // chosen, not what was heard.
        assertEquals(DataSource.toDataSource(horn.getAbsolutePath()), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    @Test
    public void mutedTypePlaysNothing() throws Exception {
        // Set before login, so the setting is already in place when the link drops.
        host.prefs().edit().putBoolean("KEY_146", false).commit();
        loseLink();
        // An event that never happens can't be awaited, so the test gives the app half a second
        // after the icon appears before checking that no player exists.
        Thread.sleep(500);
        assertNull(player());
    }
}
