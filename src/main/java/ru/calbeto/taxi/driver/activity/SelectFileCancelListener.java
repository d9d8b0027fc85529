/*
 * Dialog button handler that only cancels the dialog and leaves the file selection activity open.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

class SelectFileCancelListener implements DialogInterface.OnClickListener {

	final ActivitySelectFile activity;

	SelectFileCancelListener(ActivitySelectFile activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
};
