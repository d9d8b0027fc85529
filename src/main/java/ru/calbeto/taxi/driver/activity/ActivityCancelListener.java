/*
 * Listener run when a dialog is cancelled; it has the owning activity drop its stored alert dialog
 * by calling forgetAlertDialog.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

	class ActivityCancelListener implements DialogInterface.OnCancelListener {
		final ActivityBase activity;		
		ActivityCancelListener(ActivityBase activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.forgetAlertDialog();
		}
	}
