/*
 * Runs on the fragment's handler after a photo download succeeds. It replaces the stored photo
 * file with the downloaded image and shows it.
 */
package ru.calbeto.taxi.driver.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import ru.calbeto.http.request.HttpRequest;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * Saves the downloaded photo under the existing photoFileName name. If photoFileName is empty, the
 * bytes are ignored, although the loading state still ends.
 */
class PhotoBytesTask implements Runnable {
    final DriverInfoFragment fragment;

    final HttpRequest response;

    PhotoBytesTask(DriverInfoFragment fragment, HttpRequest response) {
        this.fragment = fragment;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            // The loading state ends first, so it still ends if decoding or saving throws later.
            fragment.finishActivityLoading();
            if (!FormatUtils.isEmpty(ServerConfig.getInstance().photoFileName)) {
                File prevPhoto = fragment.getActivity().getFileStreamPath(ServerConfig.getInstance().photoFileName);
                if (prevPhoto.exists()) {
                    // The old file is deleted before the new bytes are decoded, so if decoding or
                    // saving then fails, the previous photo file is already gone.
                    prevPhoto.delete();
                }

                byte[] bytes=response.getResponseBytes();
                Bitmap tmpBmp = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                CameraLauncher.saveBitmap(tmpBmp, prevPhoto.getAbsolutePath(), false);
                fragment.showPhoto(tmpBmp);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
