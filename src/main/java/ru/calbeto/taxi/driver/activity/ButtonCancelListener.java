/*
 * Dialog button listener that cancels the dialog on click, which also fires any OnCancelListener
 * attached to it.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

class ButtonCancelListener implements DialogInterface.OnClickListener {
		final ActivityBase activity;
		ButtonCancelListener(ActivityBase activity){
			this.activity = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
