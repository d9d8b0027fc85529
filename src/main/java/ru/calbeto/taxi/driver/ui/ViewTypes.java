/*
 * Reports three view types, matching the row type codes 0, 1 and 2.
 */
package ru.calbeto.taxi.driver.ui;

public final class ViewTypes {

	public static final int getViewTypeCount() {
		return 3;
	}
}
