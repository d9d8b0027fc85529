/*
 * Turns the camera's latest shot into the stored photo for one inspection slot. Picasso loads,
 * rotates and scales the image, and the image is compressed to JPEG as a check. Only if that
 * succeeds is the bitmap saved to the slot's path. The time, path and counters then go into the
 * shared ServerConfig preferences, a PhotoEntry is registered, and the processor is told to start
 * the upload and show the next prompt. It runs on its own thread because Picasso's get() loads
 * synchronously.
 */
package ru.calbeto.taxi.driver.app;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;

class PhotoCaptureTask implements Runnable {
    final PhotoInspectionProcessor owner;
    final Context context;
    final File photoFile;
    /**
     * The slot this photo fills. sendPhotos captures it before the thread starts, so later changes
     * to the processor's currentIndex do not move it.
     */
    final int photoIndex;

    PhotoCaptureTask(PhotoInspectionProcessor owner, Context context, File photoFile, int photoIndex) {
        this.owner = owner;
        this.context = context;
        this.photoFile = photoFile;
        this.photoIndex = photoIndex;
    }

    @Override
    public void run() {
        try {
            byte[] bytes = null;

            try {
                // Waits one second before reading the file; an interrupt is only printed and
                // processing goes on.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            float height = (float) this.owner.getPhotoHeight();
            float width = (float) this.owner.getPhotoWidth();
            // Orientation is read from the shared camera file path, while the pixels load from
            // photoFile, which sendPhotos builds from that same path.
            ExifInterface exif = new ExifInterface(FileStorage.cameraPhotoPath);
            int rotation = exif.getAttributeInt("Orientation", 1);
            rotation = CameraLauncher.exifToDegrees(rotation);
            Bitmap bitmap = Picasso.with(this.context).load(this.photoFile).rotate(rotation * -1).resize((int) height, (int) width).centerInside().get();

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                bytes = stream.toByteArray();
                stream.flush();
            } catch (Exception e) {
                ErrorLog.log("Ошибка при конвертации файла " + FileStorage.cameraPhotoPath, e);
                e.printStackTrace();
            }

            // A failed compress leaves bytes null, so nothing is saved or counted and the progress
            // overlay stays open.
            if (bytes != null) {
                if (AppConfig.isDebug()) {
                    ErrorLog.log("Получили снимок с камеры размером " + bytes.length + " байт");
                }

                long adjustedTime = ServerConfig.getInstance().getAdjustedTime();
                ServerConfig.getInstance().getPrefs(this.owner.context).putLong(1100 + this.photoIndex, adjustedTime);
                String path = this.owner.getPhotoPath(this.photoIndex);
                CameraLauncher.saveBitmap(bitmap, path, true);

                ServerConfig.getInstance().getPrefs(this.owner.context).putString(1000 + this.photoIndex, path);
                ServerConfig.getInstance().getPrefs(this.owner.context).putInt(1200 + this.photoIndex, 0);

                // The entry must be in photoEntries before uploadPhoto looks it up by index. Key
                // 200 grows before advance so the age check in showCurrentPhoto includes this
                // photo.
                this.owner.photoEntries.put(this.photoIndex, new PhotoEntry(this.owner, path));
                int count = ServerConfig.getInstance().getPrefs(this.owner.context).getInt(200, 0);
                ServerConfig.getInstance().getPrefs(this.owner.context).putInt(200, count + 1);
                this.owner.uploadPhoto(this.photoIndex);
                this.owner.advance();
            }
        } catch (Exception e) {
            ErrorLog.log("Ошибка при получении снимка с камеры", e);
        }

    }
}
