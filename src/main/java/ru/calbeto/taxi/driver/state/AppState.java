/*
 * Base class for the app's screen states. Each state has a byte type, an owner listener and a
 * Vector stack of views that is read under lock. getCurrentView returns the top of that stack, or
 * the subclass's buildView when the stack is empty. close logs in debug mode and then stops every
 * stacked view that is Stoppable.
 */
package ru.calbeto.taxi.driver.state;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.event.Stoppable;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.util.Logger;

public abstract class AppState {	
	protected byte type;
	protected Object lock = new Object();
	
	protected Vector stack = new Vector();
	protected MessageListener owner;
	
	public AppState(MessageListener owner) {
		this.owner = owner;
	}
	
	public abstract BaseItem buildView();
	
	public void close(AppState state){
		if (AppConfig.isDebug()) 
            Logger.logInfo("AppState.DoClosing: "+this.getClass().toString()); 
		closeViews();		
	}
	
	public boolean isAllowed(Vector allowedStates){
		// A null or empty list allows any state; otherwise the byte type is autoboxed to a Byte
		// and found with equals, so the list must hold Byte values.
		return (allowedStates == null || allowedStates.size() == 0 || allowedStates.contains(getType()));
	}
	
	public final byte getType(){
		return type;
	}
	
	public BaseItem getCurrentView() {
		synchronized (lock){
			BaseItem result;
			if (stack!= null && stack.size() != 0){
				result = (BaseItem)stack.lastElement();			
			} else {
				// The built view is not pushed onto the stack, so while the stack stays empty
				// every call asks buildView again.
				result = buildView();
			}
			return result;
		}
	}
	
	protected byte getDefaultType() {
		return 0;
	}
	
	/**
	 * Views are stopped but left on the stack.
	 */
	public final void closeViews(){
		Iterator iterator;
		synchronized (lock){
			if (stack != null){
				iterator = stack.iterator();
				while(iterator.hasNext()){
					BaseItem item = (BaseItem)iterator.next();
					if (item instanceof Stoppable){
						((Stoppable)item).stop();
					}
				}
			}
		}	
	}
}
