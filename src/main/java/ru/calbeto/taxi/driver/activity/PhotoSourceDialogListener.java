/*
 * Handles the photo source dialog. The negative button returns without further action. List item 1
 * starts the gallery and item 0 starts the camera, each with its own request code. Launch failures
 * are logged rather than thrown.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.ErrorLog;

class PhotoSourceDialogListener implements DialogInterface.OnClickListener {

	final ActivityImageWithComments activity;

	PhotoSourceDialogListener(ActivityImageWithComments activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (which == DialogInterface.BUTTON_NEGATIVE)
			return;

		// The dialog is closed before anything is launched; which values other than 0 and 1, such
		// as the positive button, match neither branch and launch nothing.
		dialog.cancel();

		// list items: 0 - camera, 1 - gallery
		if (which == 1) {

			try {
				CameraLauncher.startGallery(activity.self, 65283);
			} catch (Exception e) {
				ErrorLog.log(
						activity.getString(R.string.error__get_image_from_gallery),
						e);
			}
		}

		else if (which == 0) {

			try {
				CameraLauncher.startCamera(activity.self, 65282, activity.self);
			} catch (Exception e) {
				ErrorLog.log(
						activity.getString(R.string.error__get_image_from_camera),
						e);
			}
		}
	}
}
