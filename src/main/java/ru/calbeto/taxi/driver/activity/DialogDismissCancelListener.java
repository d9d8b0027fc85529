/*
 * On cancel, dismisses the dialog and clears the activity's waitingDialog, so no wait dialog stays
 * recorded as pending.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

class DialogDismissCancelListener implements DialogInterface.OnCancelListener {
		final ActivityBase activity;

		DialogDismissCancelListener(ActivityBase activity) {
			this.activity = activity;
		}
		
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			activity.waitingDialog = null;
		}
	}
