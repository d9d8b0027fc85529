/*
 * Reacts to taps in the dialog built by showPhotoSourceDialog and starts the camera or gallery
 * with the request codes that onActivityResult switches on.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

import ru.calbeto.taxi.driver.activity.ActivityBase;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.ErrorLog;

class PhotoSourceListener implements DialogInterface.OnClickListener {
    private final DriverInfoFragment fragment;

    PhotoSourceListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                // Cancel needs no action, since the button closes the dialog itself.
                break;
            }

            default: {
                // Tapping a list item does not close a single-choice dialog, so the dialog is
                // cancelled before the picker opens.
                dialog.cancel();
                // Positions follow the list order, 0 for camera and 1 for gallery. 61187 and 61186
                // must stay equal to the cases in onActivityResult.
                if (which == 1) { // Фото с галереи
                    try {
                        CameraLauncher.startGallery(fragment, 61187);
                    } catch (Exception e) {
                        ErrorLog.log(fragment.getString(R.string.error__get_image_from_gallery), e);
                    }
                } else if (which == 0) { // Фото с камеры
                    try {
                        // If the host activity is not an ActivityBase, the cast throws
                        // ClassCastException, which lands in the catch and is logged.
                        CameraLauncher.startCamera(fragment, 61186, (ActivityBase) fragment.getActivity());
                    } catch (Exception e) {
                        ErrorLog.log(fragment.getString(R.string.error__get_image_from_camera), e);
                    }
                }
                break;
            }

        }
    }
}
