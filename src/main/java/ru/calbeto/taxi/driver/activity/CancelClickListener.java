/*
 * Cancel button handler for the message screen: it sets RESULT_CANCELED and finishes the activity,
 * logging any exception instead of letting it propagate.
 */
package ru.calbeto.taxi.driver.activity;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

	class CancelClickListener implements View.OnClickListener {
		final ActivitySendMessageToMaxima activity;
		CancelClickListener(ActivitySendMessageToMaxima activity){
			this.activity = activity;
		}
		public void onClick(View v) {
			try{
				activity.setResult(ActivityBase.RESULT_CANCELED);
				activity.finish();
			} catch (Exception e) {
				ErrorLog.log("Ошибка при закрытии окна", e);
			}
		}
	}
