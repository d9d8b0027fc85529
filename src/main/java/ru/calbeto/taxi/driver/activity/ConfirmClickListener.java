package ru.calbeto.taxi.driver.activity;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import ru.calbeto.taxi.driver.service.ServiceBus;

class ConfirmClickListener implements View.OnClickListener {

	final ActivityImageWithComments activity;

	ConfirmClickListener(ActivityImageWithComments activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// getComments needs the comment being typed to lose focus first, so that it is saved.
		View focused = activity.getWindow().getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		ArrayList data = activity.imageAdapter.getComments();
		// Comments travel through the service bus, not the result intent, so the result code
		// carries no data.
		ServiceBus.getInstance().setComments(data);
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
