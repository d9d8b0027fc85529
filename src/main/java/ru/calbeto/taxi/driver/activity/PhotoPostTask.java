/*
 * Applies a loaded bitmap on the handler thread: with a selected row it replaces that row's image,
 * otherwise it appends a new row with an empty comment. Any failure is reported through the
 * activity's error callback.
 */
package ru.calbeto.taxi.driver.activity;

import android.graphics.Bitmap;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

class PhotoPostTask implements Runnable {

	final Bitmap bitmap;
	final PhotoLoadTask task;


	PhotoPostTask(PhotoLoadTask task, Bitmap bitmap) {
		super();
		this.task = task;
		this.bitmap = bitmap;

	}

	@Override
	public void run() {
		try {
			if (this.task.activity.imageAdapter.selectedIndex >= 0)
				this.task.activity.imageAdapter.setImage(bitmap);
			else
				this.task.activity.imageAdapter.addComment(bitmap, "");
		} catch (Exception e) {
			this.task.activity.onError(this.task.activity
					.getString(R.string.error__load_photo_failure));

		}
	}
}
