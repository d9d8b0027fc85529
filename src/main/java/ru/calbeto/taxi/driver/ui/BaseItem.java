/*
 * Base for list-style items: each instance gets a unique sequential id, a title, a type code and
 * state flags. A subclass supplies ListEntry choices through createItems, and getAvailableItems
 * filters out ids the caller excluded. stop() marks the item destroyed once.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Vector;

import ru.calbeto.event.Stoppable;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.util.Logger;

public abstract class BaseItem implements Stoppable {
	
	long id;
	
	protected String title;
	boolean checked;
	/**
	 * Shared by all instances and only read and incremented under idLock, so ids are unique and
	 * rise in creation order from 0.
	 */
	static long nextId = 0;
	static volatile Object idLock = new Object();
	
	protected int type = 0;
	boolean hidden = false;
	boolean destroyed = false;
	boolean selectable = false;
	public boolean visible = true;
	/**
	 * Holds Integer ids added by excludeId, which getAvailableItems removes from the built list.
	 */
	Vector excludedIds = new Vector();
	
	protected BaseItem(String caption, int type) {
		this.title = caption;
		this.type = type;
		synchronized (idLock) {
			id = nextId++;
		}
	}

	@Override
	public void stop() {
		// The guard makes stop idempotent, so repeat calls neither reset the flag nor log again.
		if (!destroyed) {
			destroyed = true;
			if (AppConfig.isDebug()) Logger.logInfo("Преставление уничтожено: "+this.getClass().getName());
		}
	}
	
	public void setTitle(String value) {
		title = value;
	}
	
	public void setChecked(boolean value) {
		checked = value;
	}
	
	public boolean isAvailable(Context context) {
		return true;
	}
	
	public long getId() {
		return id;
	}
	
	public String getDescription(Context context) {
		return "";
	}
	
	public void excludeId(int id) {
		excludedIds.add(Integer.valueOf(id));
	}
	
	public final int getType() {
		return type;
	}
	
	/**
	 * Hook for subclasses to build the Vector of ListEntry objects, which getAvailableItems
	 * filters in place and returns.
	 */
	protected Vector createItems(Context context) {
		return null;
	}
	
	public final Vector getAvailableItems(Context context) {
		Vector result = createItems(context);
		
		// Walks backwards so that removing element i does not shift entries not yet checked; e.g.
		// ids [3, 5] with 5 excluded: i=1 is removed and i=0 is kept.
		for (int i = result.size()-1; i >= 0; i--) {
			ListEntry entry = (ListEntry) result.elementAt(i);
			// entry.id is autoboxed to an Integer, which compares equal to the Integer.valueOf
			// values stored by excludeId.
			if (excludedIds.contains(entry.id)) {
				result.removeElementAt(i);
			}
		}
		
		return result;
	}
	
	public String getTitle() {
		return title;
	}
	
	public final boolean isDestroyed() {
		return destroyed;
	}
	
	public boolean isChecked() {
		return checked;
	}
}
