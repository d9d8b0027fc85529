/*
 * Handler that passes every message it receives to the activity's handleHandlerMessage, on the
 * thread whose looper it was created on.
 */
package ru.calbeto.taxi.driver.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class BaseMessageHandler extends Handler {
	BaseMessageHandler(ActivityBase activity){
		this.activity = activity;
	}
	final ActivityBase activity;
	
	@Override
	public void handleMessage(Message msg) {
		activity.handleHandlerMessage(msg);
	}


}
