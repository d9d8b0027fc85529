/*
 * Handles the server's reply to a photo upload on the fragment's handler thread. The reply text is
 * split into lines: the first line picks the outcome, and the second carries detail or a file
 * name. On any outcome other than WAIT_CONFIRM or ERROR, the temp bitmap becomes the stored photo
 * under the name the server returned.
 */
package ru.calbeto.taxi.driver.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import ru.calbeto.http.request.HttpRequest;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

class PhotoResponseTask implements Runnable {
    final DriverInfoFragment fragment;

    final HttpRequest response;

    PhotoResponseTask(DriverInfoFragment fragment, HttpRequest response) {
        this.fragment = fragment;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            String[] parts = response.getResponseText().split("\n");
            // split drops trailing empty strings, so a one-line reply, or one like ERROR followed
            // only by a newline, gives a single part and is ignored, leaving the loading state as
            // it is.
            if (parts != null && parts.length > 1) {
                // trim and the case-insensitive compare let a first line of wait_confirm followed
                // by a carriage return still match.
                if (parts[0].trim().equalsIgnoreCase("WAIT_CONFIRM")) {
                    // Only an info message is shown here; unlike the other branches, the loading
                    // state stays open.
                    fragment.messenger.onInfo2(fragment.getString(R.string.driver_info__foto_is_in_confirm));
                } else if (parts[0].trim().equalsIgnoreCase("ERROR")) {
                    fragment.finishActivityLoading();

                    fragment.messenger.onDebug(fragment.getString(R.string.error__driver_photo) + "\n" + parts[1]);
                } else {
                    fragment.finishActivityLoading();
                    Bitmap tmpBmp = BitmapFactory.decodeFile(fragment.getActivity().getFileStreamPath(fragment.tmpPhotoName).getAbsolutePath());
                    if (!FormatUtils.isEmpty(ServerConfig.getInstance().photoFileName)) {
                        File prevPhoto = fragment.getActivity().getFileStreamPath(ServerConfig.getInstance().photoFileName);
                        if (prevPhoto.exists()) {
                            prevPhoto.delete();
                        }
                    }
                    // The name is recorded before saving. For example, a reply whose lines are OK
                    // and photo.jpg sets photoFileName to photo.jpg and writes the bitmap to the
                    // app file of that name.
                    ServerConfig.getInstance().photoFileName = parts[1];
                    CameraLauncher.saveBitmap(tmpBmp, fragment.getActivity().getFileStreamPath(parts[1]).getAbsolutePath(), false);
                    fragment.showPhoto(tmpBmp);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
