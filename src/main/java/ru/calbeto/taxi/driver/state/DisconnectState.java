/*
 * Disconnected state of type 1. buildView creates one AdScreen lazily and reuses it on later
 * calls. On close toward a null or type-2 state it calls the OnDisconnectListener. Any exception
 * there is logged, and the base close that stops stacked views still runs.
 */
package ru.calbeto.taxi.driver.state;

import android.content.Context;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.ui.AdScreen;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.util.Logger;

public class DisconnectState extends AppState {
	
	Context context;
	OnDisconnectListener listener;
	ItemListView orderScreen;
	public static boolean disconnecting = false;

	public DisconnectState(Context context, OnDisconnectListener listener, MessageListener owner) {
		super(owner);
		type = 1;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public BaseItem buildView() {
		BaseItem result = null;
		if (orderScreen != null)
			result = orderScreen; 
		else {
			// Built only on the first call and kept in orderScreen, so later calls return the same
			// screen.
			orderScreen = new AdScreen(false, 
									35,
									"", 
									null, 
									null, 
									0, 
									null, 
									null, 
									"", 
									30*60*1000, 
									(short) 74, 
									ServerConfig.getInstance().table74Hash, 
									(short) 0, 
									0, 
									false, 
									false, 
									(byte) 0);
			
			result = orderScreen;
		}
		
		return result;
	}

	@Override
	public void close(AppState state) {
		try {
			if (state == null || state.getType() == 2) {
				listener.onDisconnect();
			}
		} catch (Exception e) {
			Logger.logError("Ошибка при отключении от сервера", e);
		} finally {
			// Runs in finally so stacked views are stopped even when the listener throws.
			super.close(state);
		}
	}	
}
