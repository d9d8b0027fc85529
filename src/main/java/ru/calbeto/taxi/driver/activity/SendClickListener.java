/*
 * Send button handler for the message screen: it passes the message field's text to ServiceBus,
 * then closes with RESULT_OK. If sending throws, the screen stays open and the error is logged.
 */
package ru.calbeto.taxi.driver.activity;

import android.view.View;

import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.util.ErrorLog;

	class SendClickListener implements View.OnClickListener {
		final ActivitySendMessageToMaxima activity;
		SendClickListener(ActivitySendMessageToMaxima activity){
			this.activity = activity;
		}
		public void onClick(View v) {
			try{
				ServiceBus.getInstance().sendMessage(activity.messageView.getText().toString());
				activity.setResult(ActivityBase.RESULT_OK);
				activity.finish();
			} catch (Exception e) {
				ErrorLog.log("Ошибка при закрытии окна", e);
			}
		}
	}
