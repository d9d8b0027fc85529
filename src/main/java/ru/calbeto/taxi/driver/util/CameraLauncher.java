/*
 * Builds the camera and gallery intents and starts them from an activity or a fragment, so the
 * result returns to that caller's onActivityResult under requestCode. The camera writes into one
 * fixed file, and the gallery returns the picked image. Static helpers turn an EXIF orientation
 * into degrees, choose the target photo size and write a bitmap to disk as JPEG.
 */
package ru.calbeto.taxi.driver.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.calbeto.taxi.driver.activity.ActivityBase;

/**
 * Starts the camera or the gallery for a photo, and the helpers the photo screens share: EXIF
 * orientation, the size a photo is scaled to, and saving a bitmap as JPEG.
 */
public final class CameraLauncher {

	/**
	 * The size a photo is scaled to when the server gives none.
	 */
	static final int defaultWidth = 1024;
	/**
	 * Default height, paired with defaultWidth and chosen by maxHeight under the same rule.
	 */
	static final int defaultHeight = 768;

	/**
	 * The camera writes its photo to FileStorage.cameraPhotoPath, where the result screens read
	 * it. owner is the screen that waits for the photo.
	 */
	public static void startCamera(Activity activity, int requestCode, ActivityBase owner) {
		activity.startActivityForResult(cameraIntent(), requestCode);
	}

	/**
	 * As above; the result goes to the fragment's onActivityResult.
	 */
	public static void startCamera(Fragment fragment, int requestCode, ActivityBase owner) {
		fragment.startActivityForResult(cameraIntent(), requestCode);
	}

	static Intent cameraIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera save the full photo at this path; the path is fixed, so
		// each shot overwrites the last.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileStorage.cameraPhotoPath)));
		return intent;
	}

	/**
	 * The chosen picture comes back as a MediaStore Uri in the result's data.
	 */
	public static void startGallery(Activity activity, int requestCode) {
		activity.startActivityForResult(galleryIntent(), requestCode);
	}

	public static void startGallery(Fragment fragment, int requestCode) {
		fragment.startActivityForResult(galleryIntent(), requestCode);
	}

	static Intent galleryIntent() {
		// ACTION_PICK on the external images collection lets the user choose from the device's
		// pictures.
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/**
	 * How far the stored picture is turned clockwise from upright, e.g. 270 for
	 * ORIENTATION_ROTATE_90 (the picture must be turned 90 clockwise to be upright). The callers
	 * rotate by the negated value; any other orientation gives 0.
	 */
	public static int exifToDegrees(int orientation) {
		// Example: ORIENTATION_ROTATE_270 gives 90, while ORIENTATION_NORMAL and undefined fall to
		// the default of 0.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 270;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 90;
			default:
				return 0;
		}
	}

	/**
	 * mode is the server's size mode for a kind of photo: a positive mode with a positive width
	 * uses that width in pixels; anything else (0, or -1 when the setting is absent) the default.
	 */
	public static int maxWidth(int mode, int width) {
		// Example: mode 1 with width 800 gives 800; mode 0, or width 0, gives 1024.
		return mode > 0 && width > 0 ? width : defaultWidth;
	}

	public static int maxHeight(int mode, int height) {
		return mode > 0 && height > 0 ? height : defaultHeight;
	}

	/**
	 * Writes the bitmap as JPEG to path, replacing the file; recycle frees the bitmap afterwards,
	 * for callers that don't show it. Failures are logged.
	 */
	public static void saveBitmap(Bitmap bitmap, String path, boolean recycle) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// 100 is the highest JPEG quality setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			// A failure to open the file, e.g. a missing directory, arrives here as an
			// IOException.
			ErrorLog.log("Не удалось сохранить снимок " + path, e);
		} finally {
			// out stays null when opening failed, so only a stream that was actually opened is
			// closed.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.logException(e);
				}
			}
		}
		// Runs even when saving failed, so after a call with recycle true the bitmap can no longer
		// be used.
		if (recycle) {
			bitmap.recycle();
		}
	}
}
