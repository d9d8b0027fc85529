/*
 * A dialog-themed variant of the customizing activity. It sizes its window as a share of the
 * display and registers its message handler on the bus with the flag set to true. It drops some
 * messages before the parent sees them.
 */
package ru.calbeto.taxi.driver.activity;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.BaseItem;

public class ActivityCustomizing_ForStateView extends ActivityCustomizing {

	@Override
	protected void dispatchMessage(Message2 message) {
		// Code 16 closes only on a Long payload equal to viewId, and any other code-16 message
		// still reaches the parent. Code 37 about this activity's own view is dropped, and code 38
		// is dropped unless its payload is this activity's handler.
		switch (message.code) {
	  	case 16:
			if (message.payload instanceof Long && ((Long)message.payload).longValue() == viewId) {
	            setResult(RESULT_CANCELED);
	            finish();
	            return;
			}
			break;
		case 37:
        	if (message.payload instanceof BaseItem && ((BaseItem)message.payload).getId() == viewId) {
        		return;
        	}
        	break;
		case 38:
			if (message.payload != messageHandler) {
				return;
			}
			break;
		default:
			break;
		}

		super.dispatchMessage(message);
	}
	
	@Override
	protected void registerMessageHandler() {
		ServiceBus.getInstance().addHandler(messageHandler, true);
	}
	
	@Override
	protected void unregisterMessageHandler() {
		ServiceBus.getInstance().removeHandler(messageHandler, true);
	}
	
	/**
	 * Invokes on activity startup
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Window window = getWindow();
	    
	    if (window != null) {
		    getString(R.string.orientation);
		    // In portrait the window takes 95% of the display width and 85% of its height, so a
		    // 1080 px wide display gives 1026 px. Otherwise it takes 75% of the width and the full
		    // height.
		    if(getString(R.string.orientation).equalsIgnoreCase("port")) {
		    	int width = (int) (0.95 * getWindowManager().getDefaultDisplay().getWidth());
		    	int height = (int) (0.85 * getWindowManager().getDefaultDisplay().getHeight());
		        window.setLayout(width, height);
		    } else {
		        int width = (int) (0.75 * getWindowManager().getDefaultDisplay().getWidth());
		        window.setLayout(width, LayoutParams.MATCH_PARENT);
			}
	    }
	}

	@Override
	protected void refreshOnStart() {
		
		super.refreshOnStart();
	}

	
	@Override
	public void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void setTheme(int resid) {
		// Any requested theme is replaced by the dialog theme.
		resid = R.style.Theme_UserDialog;
		super.setTheme(resid);
	}
	
}
