/*
 * Progress dialog button listener that cancels the dialog on click, so the dialog's cancel
 * handling runs.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnClickListener {
		final ActivityBase activity;
		ProgressCancelListener(ActivityBase activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
