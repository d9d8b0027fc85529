/*
 * Drives the photo flows of the driver app under Robolectric: the photo inspection with its
 * uploads and retries, photos with comments sent in parts, and the driver's own photo. Robolectric
 * records activities that are started but does not open them. So awaitStarted pulls the matching
 * intent from each activity's queue and the test builds the screen itself. The camera is answered
 * by writing a JPEG to FileStorage.cameraPhotoPath before delivering RESULT_OK. The gallery is
 * answered by the Gallery provider, whose static path every query returns. The server records each
 * upload with its path, query and file, and uploads(path) filters them in arrival order.
 */
package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dispatch.DispatchServer;
import dispatch.Frame;
import ru.calbeto.taxi.driver.activity.ActivityCustomizing;
import ru.calbeto.taxi.driver.activity.ActivityImageWithComments;
import ru.calbeto.taxi.driver.app.PhotoInspectionProcessor;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.util.FileStorage;

/**
 * The photo jobs from MainActivity against the stand-in dispatch server: the photo inspection,
 * photos with comments sent as MMS parts, and the driver info with the driver's photo. The camera
 * and the gallery are answered with image files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /**
     * A fresh host per test; app and server are kept only as shorter names for the host's own.
     */
    AppHost host;
    Application app;
    DispatchServer server;

    /** The gallery's content provider: every picture is the file at path. */
    public static class Gallery extends AppHost.Provider {
        /**
         * Static because Robolectric creates the provider instance itself; a test sets it before
         * delivering the gallery result.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a JPEG, whatever it names.
            return "image/jpeg";
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        server = host.server;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    MainActivity loggedIn() throws InterruptedException {
        return host.loggedIn();
    }

    void idle() {
        AppHost.idle();
    }

    void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // Runs millis / 20 rounds of idle, check and a 20 ms sleep; for example 10000 ms gives 500
        // rounds. The check comes before the sleep, so a condition already true returns after one
        // idle. Under 20 ms there are no rounds and the wait fails at once.
        for (long i = 0; i < millis / 20; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The first activity one of the given activities starts that matches, waiting for it. */
    Intent awaitStarted(String what, Predicate<Intent> test, Activity... from) throws InterruptedException {
        // A one-element array, since the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(what, 15000, () -> {
            for (Activity activity : from) {
                // Each intent read here is taken off the activity's queue, so ones that do not
                // match are dropped for later calls too. Activities are searched in the order
                // given.
                for (IntentForResult started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
                        started = shadowOf(activity).getNextStartedActivityForResult()) {
                    if (test.test(started.intent)) {
                        found[0] = started.intent;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    static boolean starts(Intent intent, Class<?> activity) {
        // Implicit intents such as the camera's have no component and never match.
        return intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName());
    }

    static File jpeg(String path, int width, int height) throws Exception {
        File file = new File(path);
        // The parent directories are made first, because ImageIO cannot write into a directory
        // that does not exist.
        file.getParentFile().mkdirs();
        // A new BufferedImage is all black; only width and height matter, so later checks can tell
        // portrait from landscape.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first, returning the first match in view order. A non-null text casts to TextView,
        // so it only suits TextView kinds such as EditText and Button; a null text matches any
        // view of the type.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Photo inspection screen "title": its button runs command 156, the camera; the photo is given. */
    ActivityCustomizing takePhoto(String title, int width, int height, Activity... from) throws Exception {
        // Screens are told apart by the title of the ServiceBus item whose id is in the intent's
        // "id_view" extra; -1 is used when the extra is missing.
        Intent screen = awaitStarted("the screen " + title, i -> starts(i, ActivityCustomizing.class)
                && ServiceBus.getInstance().findItem(i.getLongExtra("id_view", -1)) != null
                && title.equals(ServiceBus.getInstance().findItem(i.getLongExtra("id_view", -1)).getTitle()), from);
        ActivityCustomizing activity = Robolectric.buildActivity(ActivityCustomizing.class, screen).setup().get();
        View button = activity.findViewById(R.id.cl_b_first_command);
        // The camera button only becomes visible after the screen has been set up from its item.
        waitFor("the camera button", 10000, () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Intent camera = awaitStarted("the camera", i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()), activity);
        // The file is written before the result is delivered, since the app reads it when it
        // handles RESULT_OK.
        jpeg(FileStorage.cameraPhotoPath, width, height);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The screen is returned so that a following takePhoto can look for the next screen among
        // the ones this one starts.
        return activity;
    }

    List<DispatchServer.Upload> uploads(String path) {
        List<DispatchServer.Upload> found = new ArrayList<>();
        for (DispatchServer.Upload upload : server.uploads()) {
            if (upload.path.equals(path)) {
                found.add(upload);
            }
        }
        return found;
    }

    @Test
    public void inspectionPhotosGoUpInOrderWithARetryAndTheAnswerEndsIt() throws Exception {
        MainActivity main = loggedIn();
        // The server drops the next upload; the existing comment describes the resend that
        // follows.
        server.failNextUploads(1);
        server.pushSection("inspection");

        ActivityCustomizing front = takePhoto("Front", 64, 48, main);
        // The "Back" screen may be started by the main activity or by "Front", so both are
        // searched.
        takePhoto("Back", 48, 64, main, front);

        // The first upload is dropped; it is sent again 10 s later, and the second one waits for it.
        waitFor("both uploads", 25000, () -> uploads("/driverapi/photoinspection_photo").size() == 2);
        List<DispatchServer.Upload> uploads = uploads("/driverapi/photoinspection_photo");
        // Despite the retry, the uploads arrive in snapshot order 0 then 1, with inspection 7001
        // from the section.
        assertEquals("7001", uploads.get(0).query.get("inspection"));
        assertEquals("0", uploads.get(0).query.get("snapshot"));
        assertEquals("1", uploads.get(1).query.get("snapshot"));
        assertTrue(uploads.get(0).file.length() > 0 && uploads.get(1).file.length() > 0);

        server.pushSection("inspection-done");
        // Accepted: the inspection ends and the app asks to go on line (command 3).
        assertNotNull(server.await(f -> f.type == 58 && f.byteValue(0) == 3, 5000));
        waitFor("the end of the inspection", 5000, () -> !PhotoInspectionProcessor.getInstance().isEnabled());

        // A second inspection in the same session sends its own photos, not the first one's.
        server.pushSection("inspection");
        // These need no retry, since failNextUploads(1) was used up by the first inspection.
        front = takePhoto("Front", 64, 48, main);
        takePhoto("Back", 80, 40, main, front);
        waitFor("the second inspection's uploads", 15000, () -> uploads("/driverapi/photoinspection_photo").size() == 4);
        BufferedImage back = ImageIO.read(uploads("/driverapi/photoinspection_photo").get(3).file);
        // The fourth upload is 80 × 40, wider than high, so it is this inspection's "Back" and not
        // the first one's 48 × 64.
        assertTrue(back.getWidth() > back.getHeight());
        server.pushSection("inspection-done");
        waitFor("the end of the second inspection", 5000, () -> !PhotoInspectionProcessor.getInstance().isEnabled());
    }

    @Test
    public void aRestartedInspectionSendsThePhotoLeftToUpload() throws Exception {
        // Both photos of inspection 7001 were taken and the first one uploaded when the app stopped.
        loggedIn();
        // The two photo files go where the app keeps inspection photos, under the names phi0 and
        // phi1.
        File dir = new File(Environment.getExternalStorageDirectory(), "photo_inspections");
        jpeg(new File(dir, "phi0.jpg").getPath(), 64, 48);
        jpeg(new File(dir, "phi1.jpg").getPath(), 48, 64);
        SettingsStore prefs = ServerConfig.getInstance().getPrefs(app);
        // Preferences 196 and 199 to 201 are written before the inspection section is pushed, so
        // they are in place when the app handles it.
        prefs.putLong(196, 7001L);
        prefs.putInt(199, 1);
        prefs.putInt(200, 2);
        prefs.putInt(201, 1);

        server.pushSection("inspection");
        waitFor("the second photo's upload", 15000, () -> uploads("/driverapi/photoinspection_photo").size() == 1);
        // Only snapshot 1 is sent; snapshot 0 is not sent again.
        assertEquals("1", uploads("/driverapi/photoinspection_photo").get(0).query.get("snapshot"));
        server.pushSection("inspection-done");
        waitFor("the end of the inspection", 5000, () -> !PhotoInspectionProcessor.getInstance().isEnabled());
    }

    /** "Добавить", then the camera (0) or the gallery (1) answers with the file at path. */
    void addPhoto(ActivityImageWithComments activity, ListView list, int source, String path) throws Exception {
        // populateItems lays out the list's rows so they can be clicked; the last row is the add
        // button.
        shadowOf(list).populateItems();
        list.getChildAt(list.getChildCount() - 1).performClick();
        idle();
        // The chooser dialog's item index is the source: 0 for the camera, 1 for the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
        idle();
        Intent picker = awaitStarted("the picker", i -> true, activity);
        Intent result = null;
        if (source == 0) {
            jpeg(FileStorage.cameraPhotoPath, 64, 48);
        } else {
            Gallery.path = path;
            // The uri's authority "media" is the one Gallery is registered under, so the app's
            // query reaches it.
            result = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        }
        // The row count is read before the result so the wait below compares against it.
        int rows = list.getAdapter().getCount();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // A gallery entry without a file path adds no row.
        int added = source == 1 && path == null ? 0 : 1;
        waitFor("the new row", 10000, () -> list.getAdapter().getCount() == rows + added);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void photosWithCommentsReachTheServerAsParts() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        File galleryPicture = jpeg(new File(app.getCacheDir(), "gallery.jpg").getPath(), 48, 64);
        MainActivity main = loggedIn();
        main.notifyCommand(157, 0);
        Intent open = awaitStarted("the photos screen", i -> starts(i, ActivityImageWithComments.class), main);
        ActivityImageWithComments activity = Robolectric.buildActivity(ActivityImageWithComments.class, open).setup().get();
        ListView list = activity.findViewById(R.id.listView1);

        addPhoto(activity, list, 0, null);
        // A gallery pick with no path adds no row, so after the three additions the list holds two
        // photos.
        addPhoto(activity, list, 1, null);
        addPhoto(activity, list, 1, galleryPicture.getPath());
        shadowOf(list).populateItems();
        float textSize = activity.getResources().getDimension(R.dimen.buttons_text_height);
        // Under the hdpi qualifier, the add button's text size must equal the buttons_text_height
        // dimension as resolved for that density.
        assertEquals(textSize, ((Button) list.getChildAt(list.getChildCount() - 1)).getTextSize(), 0.01f);
        EditText first = find(list.getChildAt(0), EditText.class, null);
        first.requestFocus();
        first.setText("scratch on the door");
        first.clearFocus();
        // Deleting the first photo drops its comment as well; after repopulating, the former
        // second row is row 0.
        find(list.getChildAt(0), Button.class, "Удалить").performClick();
        idle();
        shadowOf(list).populateItems();
        EditText second = find(list.getChildAt(0), EditText.class, null);
        second.requestFocus();
        // This comment is sent without clearFocus, so text still being edited is picked up at send
        // time.
        second.setText("dent at the back");
        activity.findViewById(R.id.buttonSend).performClick();

        // One message: the picture in parts of kind 0, then the comment as kind 1; each part is
        // acknowledged before the next goes.
        Frame comment = server.await(f -> f.type == 33 && f.byteValue(5) == 1, 10000);
        assertNotNull(comment);
        assertEquals("dent at the back", new String(comment.field(6), StandardCharsets.UTF_8));
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Every type 33 frame must belong to message 1. The data chunks of all kind-0 parts are
        // joined in arrival order to rebuild the picture.
        for (Frame f : server.received()) {
            if (f.type == 33) {
                assertEquals(1, f.intValue(1));
                if (f.byteValue(5) == 0) {
                    for (byte[] chunk : f.all(6)) {
                        picture.write(chunk);
                    }
                }
            }
        }
        assertTrue(picture.size() > 0);
        // 0xFF 0xD8 is the start-of-image marker of a JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {picture.toByteArray()[0], picture.toByteArray()[1]});
        // The message id is kept (preference 202), so the next one after a restart is new.
        assertEquals(1, ServerConfig.getInstance().getPrefs(app).getInt(202, 0));
    }

    @Test
    public void driverInfoShowsServerValuesAndTheConfirmedPhoto() throws Exception {
        MainActivity main = loggedIn();
        server.pushSection("driver-info");
        TextView balance = main.findViewById(R.id.tvDriverInfo_BalanceValue);
        // The section sets the balance, score, rating and settlements text; the test waits on the
        // balance, then checks the rest.
        waitFor("the balance", 10000, () -> "1500".equals(balance.getText().toString()));
        assertEquals("4.5", ((TextView) main.findViewById(R.id.tvDriverInfo_ScoreValue)).getText().toString());
        assertEquals("87", ((TextView) main.findViewById(R.id.tvDriverInfo_Rating)).getText().toString());
        assertEquals("Settled on Fridays", ((TextView) main.findViewById(R.id.tvDriverInfo_Settlements)).getText().toString());

        // A gallery pick whose provider gives no path is logged; the screen stays.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The gallery pick whose provider gives no path must make no upload; only the later camera
        // photo is counted below.
        Gallery.path = null;
        main.findViewById(R.id.tvDriverInfo_NoPhoto).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        Intent gallery = awaitStarted("the gallery", i -> true, main);
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle();

        // With this reply the upload is accepted but waits for confirmation, so the photo view
        // stays hidden.
        server.setPhotoReply("WAIT_CONFIRM\nwaiting for the dispatcher");
        main.findViewById(R.id.tvDriverInfo_NoPhoto).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        Intent camera = awaitStarted("the camera", i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()), main);
        jpeg(FileStorage.cameraPhotoPath, 64, 48);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        waitFor("the upload", 10000, () -> uploads("/driverapi/photo").size() == 1);
        // The upload carries the guid "guid-driver" in its query.
        assertEquals("guid-driver", uploads("/driverapi/photo").get(0).query.get("guid"));
        assertTrue(uploads("/driverapi/photo").get(0).file.length() > 0);
        View photo = main.findViewById(R.id.ivDriverInfo_Photo);
        assertEquals(View.GONE, photo.getVisibility());

        server.pushSection("photo-confirmed");
        // Only the pushed "photo-confirmed" section shows the photo and raises the toast.
        waitFor("the confirmed photo", 10000, () -> photo.getVisibility() == View.VISIBLE);
        assertEquals("Фото подтверждено", ShadowToast.getTextOfLatestToast());
    }
}
