/*
 * Grid of list items that stores a mode beside the items and exposes both.
 */
package ru.calbeto.taxi.driver.ui;

import java.util.Vector;

/**
 * A grid of list items (type 2). In mode 2 its items are the captions of the areas.
 */
public class FormView extends ItemListView {

	int mode;

	public FormView(int id, String title, int mode, Vector items) {
		super(id, (byte) 0, 0, title, items, "", null, null, 0, null, false);
		this.mode = mode;
		// Set after super, so type 2 replaces the base constructor's value.
		type = 2;
	}

	public int getMode() {
		return mode;
	}

	public Vector getItems() {
		return getItemsList();
	}
}
