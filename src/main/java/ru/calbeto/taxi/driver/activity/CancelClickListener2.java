package ru.calbeto.taxi.driver.activity;

import android.app.Activity;
import android.view.View;

class CancelClickListener2 implements View.OnClickListener {

	final ActivityImageWithComments activity;

	CancelClickListener2(ActivityImageWithComments adapter) {
		super();
		this.activity = adapter;
	}

	@Override
	public void onClick(View view) {
		// Leaves without touching the service bus, so edited comments are dropped.
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
