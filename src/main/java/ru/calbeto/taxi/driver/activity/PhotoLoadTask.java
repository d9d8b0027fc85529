/*
 * Fetches a bitmap from a Picasso request and posts it, wrapped in a PhotoPostTask, to the
 * activity's message handler, so the adapter is changed on that handler's thread.
 */
package ru.calbeto.taxi.driver.activity;

import com.squareup.picasso.RequestCreator;

import android.graphics.Bitmap;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.Logger;

class PhotoLoadTask implements Runnable {
	final ActivityImageWithComments activity;
	final RequestCreator photoSource;

	PhotoLoadTask(ActivityImageWithComments activity, RequestCreator source) {
		this.activity = activity;
		this.photoSource = source;
	}

	@Override
	public void run() {
		try {
			// RequestCreator.get blocks until the image loads and throws on the main thread, so
			// this task has to run on a background thread.
			Bitmap bitmap = this.photoSource.get();
			this.activity.messageHandler.post(new PhotoPostTask(this, bitmap));
		} catch (Exception e) {
			// Load failures are reported as trace text; a failure while reporting is only logged.
			try {
				this.activity.onTrace(this.activity
						.getString(R.string.error__load_photo_failure));
			} catch (Exception e2) {
				Logger.logException(e2);
			}
		}
	}
}
