/*
 * Choice dialog button listener that cancels the dialog, so any OnCancelListener attached to it
 * also runs.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

class ChoiceCancelListener implements DialogInterface.OnClickListener {
		final ActivityBase activity;
		ChoiceCancelListener(ActivityBase activity){
			this.activity = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
