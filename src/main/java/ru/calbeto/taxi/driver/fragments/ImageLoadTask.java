/*
 * Runs on the thread that loadImageAsync starts, where the blocking Picasso get() loads, rotates
 * and resizes the image before the result is handed to the fragment's handler.
 */
package ru.calbeto.taxi.driver.fragments;

import android.graphics.Bitmap;

import ru.calbeto.taxi.driver.util.Logger;

class ImageLoadTask implements Runnable {
    final DriverInfoFragment fragment;
    final com.squareup.picasso.RequestCreator loader;

    ImageLoadTask(DriverInfoFragment fragment, com.squareup.picasso.RequestCreator loader) {
        this.fragment = fragment;
        this.loader = loader;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = loader.get();
            // hand the bitmap over to the handler's thread
            fragment.handler.post(new BitmapUploadTask(this, bitmap));
        } catch (Exception e) {
            // Any failure, including a missing file, is only logged. Nothing is posted, so the
            // fragment receives no bitmap.
            Logger.logException(e);
        }
    }
}
