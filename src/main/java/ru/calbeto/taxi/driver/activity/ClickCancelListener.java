/*
 * Click listener that cancels its dialog on any button, which triggers the dialog's
 * OnCancelListener if one is set.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

class ClickCancelListener implements DialogInterface.OnClickListener {
		final ActivityBase activity;
		ClickCancelListener(ActivityBase activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
