/*
 * Drives a photo inspection through one shared instance. start turns the requested items into
 * photo prompts, sendPhotos hands each camera shot to PhotoCaptureTask, and the task's save and
 * advance bring up the next prompt until the finish screen shows. Uploads run in slot order, one
 * at a time, through uploadPhoto, the HTTP callbacks and onPhotoConfirmed. Progress is kept in
 * ServerConfig preference keys, so a later start with the same inspection id resumes instead of
 * restarting. attach must come first, because every preference call and screen change uses the
 * context and listener it sets.
 */
package ru.calbeto.taxi.driver.app;

import android.content.Context;
import android.os.Environment;
import android.util.SparseArray;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.connection.StateListener;
import ru.calbeto.net.packet.CommandPacket;
import ru.calbeto.http.request.ApiClient;
import ru.calbeto.http.request.HttpRequest;
import ru.calbeto.http.request.IdGenerator;
import ru.calbeto.http.request.ResponseListener;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.photo.PhotoUrls;
import ru.calbeto.taxi.driver.photo.upload.FileUploadRequest;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.RecordEntry;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.tasks.messages.Message2;

public class PhotoInspectionProcessor implements StateListener, ResponseListener {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls get one
     * object.
     */
    static PhotoInspectionProcessor instance;
    public int sourceId = 0;
    public int widthParam = 0;
    public int heightParam = 0;
    /**
     * Taken photos keyed by slot index from 0; the response and error scans rely on these keys
     * being contiguous.
     */
    SparseArray photoEntries;
    Context context;
    Vector photoItems;
    /**
     * Slot whose prompt is on screen; sendPhotos passes it to the capture task and advance moves
     * it on by one.
     */
    int currentIndex;
    /**
     * Three screen slots: activeScreen is the finish screen that showStatus writes into,
     * pendingScreen the current photo prompt, and overlayScreen the progress view shown while a
     * photo is prepared.
     */
    ItemListView activeScreen;
    ItemListView pendingScreen;
    ItemListView overlayScreen;
    /**
     * Set by start only when there is at least one item and cleared by disable; callbacks that
     * check isEnabled do nothing while it is false.
     */
    boolean active;
    int pageSize;
    /**
     * Maximum age in minutes of a taken photo before the session starts over; set in start.
     */
    int timeoutMinutes;
    int fontSize;
    int iconId;
    int flags;
    Hashtable extras;
    long inspectionId;
    final int maxBytes = 15360;
    PhotoInspectionListener listener;
    final int exitCommand = 3;
    final int finishCommand = 4;

    private PhotoInspectionProcessor() {
        photoItems = new Vector();
        currentIndex = 0;
        active = false;
        photoEntries = new SparseArray();
    }

    public static synchronized PhotoInspectionProcessor getInstance() {
        if (instance == null) {
            instance = new PhotoInspectionProcessor();
        }

        return instance;
    }

    // Uploads a photo only when it is the next one in turn and the previous one was confirmed
    void uploadPhoto(int index) {
        PhotoEntry entry = (PhotoEntry) this.photoEntries.get(index);
        // Example: key 199 holds 2 and photo 1 is confirmed, so photo 2 uploads. Photo 3,
        // finishing capture meanwhile, fails the index test and waits until confirming photo 2
        // raises key 199 to 3 and calls uploadPhoto(3).
        if (index == ServerConfig.getInstance().getPrefs(this.context).getInt(199, 0) && entry != null && (index == 0 || ((PhotoEntry) this.photoEntries.get(index - 1)).confirmed)) {
            File file = new File(entry.path);
            // An earlier request for this entry is cancelled so only the newest id can match a
            // callback.
            if (entry.uploadId != 0L) {
                ApiClient.cancelRequest(entry.uploadId);
            }

            entry.uploadId = IdGenerator.nextId();
            entry.failed = false;
            ApiClient.enqueue(new FileUploadRequest(entry.uploadId, PhotoUrls.photoInspectionUrl(this.inspectionId, index), this, file));
        }
    }

    /**
     * Closes the progress overlay and the prompt, then makes a new finish screen active; its
     * PhotoStatusList supplies the row that showStatus overwrites.
     */
    private void showFinishScreen() {
        this.clearOverlay();
        if (this.pendingScreen != null) {
            this.listener.onDialogClosed(this.pendingScreen);
            this.pendingScreen = null;
        }

        PhotoStatusList statusList = new PhotoStatusList(this);
        PhotoInspectionScreen screen = new PhotoInspectionScreen(this, false, 0, "Фотоосмотр", statusList, null, null, 0, null, this.extras, "", 0, (short) this.iconId, this.flags, (short) 0, 0, false, false, (byte) 0);
        this.setActiveScreen(screen);
    }

    /**
     * Answers the StateListener hook with the enabled flag.
     */
    @Override
    public boolean shouldDefer() {
        return this.active;
    }

    /**
     * Builds <external storage>/photo_inspections/phi<index>.jpg, creating the folder if absent.
     * It throws when external storage gives no directory, and both callers catch that.
     */
    String getPhotoPath(int index) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null) {
            throw new Exception("Отсутствует доступ к карте памяти");
        } else {
            dir = new File(dir.getAbsolutePath() + "/photo_inspections/");
            if (!dir.exists()) {
                dir.mkdir();
            }

            return (new File(dir, "phi" + index + ".jpg")).getAbsolutePath();
        }
    }

    // photoId carries the photo number in multiples of 100000
    public void onPhotoUploaded(int photoId, int status) {
        if (this.isEnabled()) {
            // Example: photoId 300000 gives index 2; the rest repeats onPhotoConfirmed for that
            // index.
            int index = photoId / 100000 - 1;
            if (this.activeScreen != null) {
                this.showStatus("Отправляем фото " + (index + 1) + " из " + this.photoItems.size());
            }

            int count = ServerConfig.getInstance().getPrefs(this.context).getInt(201, 0);
            ServerConfig.getInstance().getPrefs(this.context).putInt(201, count + 1);
            ++index;
            if (index != this.photoItems.size()) {
                this.clearOverlay();
            } else {
                this.showStatus("Фото отправлены");
            }

            count = ServerConfig.getInstance().getPrefs(this.context).getInt(199, 0);
            ServerConfig.getInstance().getPrefs(this.context).putInt(199, count + 1);
            this.uploadPhoto(index);
        }
    }

    public void onCommandResult(int id, int result, String title, String message) {
        if (this.isEnabled()) {
            // Only a result for the inspection id stored at key 196 ends the session. It disables
            // the processor, clears the stored id and counters, and closes every screen, showing
            // the server's message when one came.
            if (ServerConfig.getInstance().getPrefs(this.context).getLong(196, 0L) == id) {
                this.disable();
                ServerConfig.getInstance().getPrefs(this.context).putLong(196, 0L);
                ServerConfig.getInstance().getPrefs(this.context).putInt(199, 0);
                ServerConfig.getInstance().getPrefs(this.context).putInt(200, 0);
                ServerConfig.getInstance().getPrefs(this.context).putInt(201, 0);
                if (!FormatUtils.isEmpty(message)) {
                    this.clearScreens();
                    this.listener.showMessage(title, message, 10);
                } else {
                    this.clearScreens();
                }
            }

            // Independent of the id match, a result equal to exitCommand (3) sends command 3 back,
            // the same command onStateChanged sends on reconnect.
            if (result == this.exitCommand) {
                this.listener.sendCommand(new CommandPacket(this.exitCommand, 0));
            }

        }
    }

    /**
     * Must run before start: it supplies the context for every preference access, loads the stored
     * inspection id and registers this processor as state listener.
     */
    public void attach(Context context, PhotoInspectionListener listener) {
        this.listener = listener;
        this.context = context;
        this.inspectionId = ServerConfig.getInstance().getPrefs(this.context).getLong(196, 0L);
        this.listener.onProcessorReady(this);
    }

    void showStatus(String status) {
        if (AppConfig.isDebug()) {
            Logger.logInfo("Фотоосомотр: " + status);
        }

        if (this.activeScreen != null) {
            // Row 1 of the active screen gets the new title, so that screen needs at least two
            // rows, as the finish screen's PhotoStatusList has. The message is then queued and
            // message 17 with the screen id goes out on the service bus.
            StatusMessageList messages = new StatusMessageList(this, status);
            ((ListItem) this.activeScreen.getItemsList().elementAt(1)).title = status;
            this.activeScreen.addPending(messages);
            ServiceBus.getInstance().send(new Message2(17, Long.valueOf(this.activeScreen.getId())));
        }

    }

    /**
     * Replaces all items and entries, then resumes a stored session or starts fresh. It resumes
     * only for a nonzero id equal to key 196; otherwise reset stores the new id, zeroes the
     * counters and shows the first prompt.
     */
    public void start(Vector items, long inspectionId, int sourceId, int heightParam, int widthParam, int timeoutMinutes, int pageSize, int fontSize, int iconId, int flags, Hashtable extras) {
        this.active = true;
        boolean sameInspection = false;
        if (inspectionId != 0L) {
            long savedId = ServerConfig.getInstance().getPrefs(this.context).getLong(196, 0L);
            if (savedId == inspectionId) {
                sameInspection = true;
            }
        }

        this.inspectionId = inspectionId;
        this.sourceId = sourceId;
        this.heightParam = heightParam;
        this.widthParam = widthParam;
        this.pageSize = pageSize;
        this.fontSize = fontSize;
        this.iconId = iconId;
        this.flags = flags;
        this.extras = extras;
        this.photoItems.clear();
        this.photoEntries.clear();
        int index = 0;

        while (index < items.size()) {
            RecordEntry entry = (RecordEntry) items.elementAt(index);
            PhotoItem photoItem = new PhotoItem(this, index, entry.title, entry.subtitle);
            this.photoItems.add(photoItem);
            ++index;
        }

        // An empty item list leaves the processor disabled, so the isEnabled checks below and in
        // the callbacks skip their work.
        this.active = this.photoItems.size() > 0;
        ServerConfig.getInstance().getPrefs(this.context).putInt(198, sourceId);
        this.timeoutMinutes = timeoutMinutes;
        // Stays true when a stored photo has expired or the restore throws, so the final
        // showCurrentPhoto call shows the prompt for currentIndex.
        boolean showPhoto = true;
        if (sameInspection) {
            try {
                int takenCount = ServerConfig.getInstance().getPrefs(this.context).getInt(200, 0);
                long now = ServerConfig.getInstance().getAdjustedTime();
                int photoIndex = 0;
                boolean expired;

                // Restores the photos already taken unless one of them is too old
                while (true) {
                    if (photoIndex >= takenCount) {
                        expired = false;
                        break;
                    }

                    long takenAt = ServerConfig.getInstance().getPrefs(this.context).getLong(1100 + photoIndex, 0L);
                    // Uses >=: with timeoutMinutes 30, a photo taken exactly 30 minutes ago
                    // already counts as expired here, while showCurrentPhoto needs more than 30. A
                    // zero timestamp is never treated as expired.
                    if (takenAt != 0L && (now - takenAt) / 60000L >= timeoutMinutes) {
                        expired = true;
                        break;
                    }

                    PhotoEntry restored = new PhotoEntry(this, this.getPhotoPath(photoIndex));
                    // Photos before key 199 were uploaded, so the next one's turn check passes.
                    restored.confirmed = photoIndex < ServerConfig.getInstance().getPrefs(this.context).getInt(199, 0);
                    this.photoEntries.put(photoIndex, restored);
                    ++photoIndex;
                }

                // Example with 5 items, key 200 = 3 and key 199 = 1: entries 0 to 2 are restored
                // with only 0 confirmed, photo 1 is re-uploaded, currentIndex becomes 3 and the
                // fourth prompt shows.
                if (!expired) {
                    this.currentIndex = ServerConfig.getInstance().getPrefs(this.context).getInt(199, 0);
                    ServerConfig.getInstance().getPrefs(this.context).putInt(1200 + this.currentIndex, 0);
                    int uploadedCount = ServerConfig.getInstance().getPrefs(this.context).getInt(201, 0);
                    // When all photos are taken the finish screen shows, and uploading resumes
                    // from key 199 unless key 201 says every photo is already sent.
                    if (takenCount == this.photoItems.size()) {
                        if (uploadedCount == this.photoItems.size()) {
                            this.showFinishScreen();
                            showPhoto = false;
                        } else {
                            this.showFinishScreen();
                            ServerConfig.getInstance().getPrefs(this.context).putInt(199, this.currentIndex);
                            this.uploadPhoto(this.currentIndex);
                            showPhoto = false;
                        }
                    } else {
                        ServerConfig.getInstance().getPrefs(this.context).putInt(199, this.currentIndex);
                        if (this.currentIndex < takenCount) {
                            this.uploadPhoto(this.currentIndex);
                        }

                        this.currentIndex = takenCount;
                        this.showCurrentPhoto();
                        showPhoto = false;
                    }
                }
            } catch (Exception e) {
                ErrorLog.log("Ошибка при инициализации данных по фотоосмотру. Начинаем фотоосмотр заново.", e);
            }
        } else {
            this.reset();
            showPhoto = false;
        }

        if (this.isEnabled() && showPhoto) {
            this.showCurrentPhoto();
        }

    }

    @Override
    public void onResponse(HttpRequest request) {
        // Marks the entry whose upload id matches as confirmed and moves on through
        // onPhotoConfirmed; a response matching no entry is ignored.
        long requestId = request.getRequestId();
        if (this.photoEntries != null && this.photoEntries.size() != 0) {
            for (int i = 0; i < this.photoEntries.size(); i++) {
                PhotoEntry entry = (PhotoEntry) this.photoEntries.get(i);
                if (entry != null && entry.uploadId == requestId) {
                    entry.confirmed = true;
                    onPhotoConfirmed(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onError(HttpRequest request, String error) {
        // The error text goes to showStatus and the same slot is re-sent through uploadPhoto with
        // a new id; this repeats on every error.
        long requestId = request.getRequestId();

        if (this.photoEntries != null && this.photoEntries.size() != 0) {
            for (int i = 0; i < this.photoEntries.size(); ++i) {
                PhotoEntry entry = (PhotoEntry) this.photoEntries.get(i);
                if (entry != null && entry.uploadId == requestId) {
                    entry.failed = true;
                    entry.confirmed = false;
                    this.showStatus(error);

                    // Waits before retrying the upload
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                    }

                    this.uploadPhoto(i);
                    break;
                }
            }

        }
    }

    @Override
    public void onStateChanged(boolean connected) {
        // Every reconnect while enabled sends command 3, the value exitCommand holds.
        if (connected) {
            if (this.isEnabled()) {
                if (AppConfig.isDebug()) {
                    Logger.logVerbose("PhotoInspectionProcessor: отправляем команду на сервер \"Выход на линию\"");
                }

                this.listener.sendCommand(new CommandPacket(3, 0));
            }

        }
    }

    public void onScreenClosed(BaseItem item) {
        // Only closing the finish screen, matched by id, disables the processor; closing a prompt
        // or overlay does not.
        if (item != null && this.activeScreen != null && item.getId() == this.activeScreen.getId()) {
            this.disable();
        }

    }

    public boolean isEnabled() {
        return this.active;
    }

    public void disable() {
        this.active = false;
    }

    /**
     * Size limits come from CameraLauncher for the source and size values passed to start.
     */
    protected int getPhotoWidth() {
        return CameraLauncher.maxWidth(this.sourceId, this.widthParam);
    }

    protected int getPhotoHeight() {
        return CameraLauncher.maxHeight(this.sourceId, this.heightParam);
    }

    void clearOverlay() {
        if (this.overlayScreen != null) {
            this.listener.onDialogClosed(this.overlayScreen);
            this.overlayScreen = null;
        }

    }

    /**
     * Closes overlay, prompt and finish screen in that order and forgets each.
     */
    void clearScreens() {
        if (this.overlayScreen != null) {
            this.listener.onDialogClosed(this.overlayScreen);
            this.overlayScreen = null;
        }

        if (this.pendingScreen != null) {
            this.listener.onDialogClosed(this.pendingScreen);
            this.pendingScreen = null;
        }

        if (this.activeScreen != null) {
            this.listener.onDialogClosed(this.activeScreen);
            this.activeScreen = null;
        }

    }

    /**
     * Counts the upload at key 201, moves key 199 on and asks uploadPhoto for the next slot. Past
     * the last slot there is no entry, so the chain stops after showing the all-sent status.
     */
    public void onPhotoConfirmed(int index) {
        if (this.isEnabled()) {
            if (this.activeScreen != null) {
                this.showStatus("Отправляем фото " + (index + 1) + " из " + this.photoItems.size());
            }

            int count = ServerConfig.getInstance().getPrefs(this.context).getInt(201, 0);
            ServerConfig.getInstance().getPrefs(this.context).putInt(201, count + 1);
            ++index;
            if (index != this.photoItems.size()) {
                this.clearOverlay();
            } else {
                this.showStatus("Фото отправлены");
            }

            count = ServerConfig.getInstance().getPrefs(this.context).getInt(199, 0);
            ServerConfig.getInstance().getPrefs(this.context).putInt(199, count + 1);
            this.uploadPhoto(index);
        }
    }

    /**
     * Each setter opens the new screen hidden before closing the previous one. setActiveScreen and
     * setOverlayScreen also drop the prompt when they replace an existing screen.
     */
    void setPendingScreen(ItemListView screen) {
        ItemListView previous = this.pendingScreen;
        this.pendingScreen = screen;
        this.pendingScreen.visible = false;
        this.listener.onScreenOpened(this.pendingScreen);
        if (previous != null) {
            this.listener.onDialogClosed(previous);
        }

    }

    void setActiveScreen(ItemListView screen) {
        ItemListView previous = this.activeScreen;
        this.activeScreen = screen;
        this.activeScreen.visible = false;
        this.listener.onScreenOpened(this.activeScreen);
        if (previous != null) {
            this.listener.onDialogClosed(previous);
            if (this.pendingScreen != null) {
                this.listener.onDialogClosed(this.pendingScreen);
                this.pendingScreen = null;
            }
        }

    }

    /**
     * The capture task calls this after saving a photo; it shows the next prompt or, after the
     * last slot, the finish screen.
     */
    public void advance() {
        ++this.currentIndex;
        this.showCurrentPhoto();
    }

    void setOverlayScreen(ItemListView screen) {
        ItemListView previous = this.overlayScreen;
        this.overlayScreen = screen;
        this.overlayScreen.visible = false;
        this.listener.onScreenOpened(this.overlayScreen);
        if (previous != null) {
            this.listener.onDialogClosed(previous);
            if (this.pendingScreen != null) {
                this.listener.onDialogClosed(this.pendingScreen);
                this.pendingScreen = null;
            }
        }

    }

    public void showCurrentPhoto() {
        if (this.currentIndex < this.photoItems.size()) {
            // The first prompt skips the age check, which also keeps reset's own call here from
            // checking again.
            if (this.currentIndex != 0) {
                // Starts over when any photo taken so far is too old
                boolean expired = false;
                int takenCount = ServerConfig.getInstance().getPrefs(this.context).getInt(200, 0);
                long now = ServerConfig.getInstance().getAdjustedTime();

                for (int i = 0; i < takenCount; ++i) {
                    long takenAt = ServerConfig.getInstance().getPrefs(this.context).getLong(1100 + i, 0L);
                    // Uses >: with a 30-minute limit, a photo aged exactly 30 minutes passes. On
                    // expiry, reset restarts at slot 0 and shows the first prompt.
                    if (takenAt != 0L && (now - takenAt) / 60000L > this.timeoutMinutes) {
                        expired = true;
                        break;
                    }
                }

                if (expired) {
                    this.currentIndex = 0;
                    this.reset();
                    return;
                }
            }

            PhotoItem photoItem = (PhotoItem) this.photoItems.get(this.currentIndex);
            PhotoItemList itemList = new PhotoItemList(this, photoItem);
            // The prompt's list carries the item description under the slot number; pageSize is
            // narrowed to short.
            OrderItem screen = new OrderItem(false, 0, photoItem.title, itemList, null, null, 0, null, this.extras, "", 0, (short) this.pageSize, this.fontSize, (short) 0, 0, false, false, (byte) 0);
            this.setPendingScreen(screen);
        } else {
            this.showFinishScreen();
        }

    }

    /**
     * Returns false only when disabled. A true result does not mean a photo was processed, because
     * photoTaken false or a missing camera file skips the work.
     */
    public boolean sendPhotos(Context context, boolean photoTaken) {
        if (!this.isEnabled()) {
            return false;
        } else {
            if (photoTaken) {
                File photoFile = new File(FileStorage.cameraPhotoPath);
                if (photoFile.exists()) {
                    OrderItem progressScreen = new OrderItem("Фотоосмотр", "Подготовка фото для отправки...", null, null);
                    // The overlay is closed later by clearOverlay, which runs from
                    // onPhotoConfirmed, onPhotoUploaded and showFinishScreen.
                    this.setOverlayScreen(progressScreen);
                    int index = this.currentIndex;
                    // The camera photo is processed off the calling thread
                    new Thread(new PhotoCaptureTask(this, context, photoFile, index)).start();
                }
            }

            return true;
        }
    }

    // Keys: 196 inspection id, 199 next photo to upload, 200 photos taken, 201 photos uploaded
    void reset() {
        this.currentIndex = 0;
        ServerConfig.getInstance().getPrefs(this.context).putLong(196, this.inspectionId);
        ServerConfig.getInstance().getPrefs(this.context).putInt(199, this.currentIndex);
        ServerConfig.getInstance().getPrefs(this.context).putInt(200, 0);
        ServerConfig.getInstance().getPrefs(this.context).putInt(201, 0);
        this.showCurrentPhoto();
    }
}
