/*
 * Driver-info screen that passes all seventeen list settings unchanged to ItemListView and only
 * marks the view as type 14.
 */
package ru.calbeto.taxi.driver.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The driver-info screen (type 14): balance, score, rating and photo. It is the view of the
 * disconnected state, so it is what the status tab shows right after the login.
 */
public class AdScreen extends ItemListView {

	public AdScreen(boolean sortable, int id, String title, Vector itemList, Vector includedIds, int defaultId, Vector extraIds, Hashtable labels, String subtitle, int level, short firstTableId, int firstTableHash, short secondTableId, int secondTableHash, boolean autoFilter, boolean hideEmpty, byte kind) {
		super(sortable, id, title, itemList, includedIds, defaultId, extraIds, labels, subtitle, level, firstTableId, firstTableHash, secondTableId, secondTableHash, autoFilter, hideEmpty, kind);
		// Assigned after super returns, so 14 replaces any type the base constructor may have set.
		type = 14;
	}
}
