/*
 * The bitmap is captured when the runnable is built, while the fragment is reached through
 * task.fragment only when it runs.
 */
package ru.calbeto.taxi.driver.fragments;

import android.graphics.Bitmap;

/**
 * Runs on handler's thread and passes the loaded bitmap on to uploadPhoto.
 */
class BitmapUploadTask implements Runnable {
    final ImageLoadTask task;
    final Bitmap bitmap;

    BitmapUploadTask(ImageLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        task.fragment.uploadPhoto(bitmap);
    }
}
