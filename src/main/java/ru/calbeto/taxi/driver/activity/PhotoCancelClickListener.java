/*
 * Cancel button of ActivityImageWithComments: it sets RESULT_CANCELED and finishes, so the
 * starting activity's onActivityResult receives a cancel with no data.
 */
package ru.calbeto.taxi.driver.activity;

import android.app.Activity;
import android.view.View;

class PhotoCancelClickListener implements View.OnClickListener {

	final ActivityImageWithComments activity;

	PhotoCancelClickListener(ActivityImageWithComments activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Leaves without touching the service bus, so edited comments are dropped.
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
