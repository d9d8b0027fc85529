/*
 * Record entry with a checked flag, turned into a ToggleItem that carries the title, subtitle and
 * checked state.
 */
package ru.calbeto.taxi.driver.ui;

public class CheckableItem extends RecordEntry {

	public boolean checked = false;
	
	public CheckableItem(String key, String caption, boolean value) {
		super(key, caption, 0, 0, 0, "", 0);
		checked = value;
	}
	
	@Override
	public ListItem toEntry() {
		return new ToggleItem(title, subtitle, checked);
	}
}
