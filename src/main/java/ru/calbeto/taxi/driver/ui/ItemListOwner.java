/*
 * Callback through which an ItemListView reports to whoever opened it that it has closed.
 */
package ru.calbeto.taxi.driver.ui;

/**
 * Owner of an ItemListView, told when the view is closed (ItemListView.stop).
 */
public interface ItemListOwner {

	void onDialogClosed(ItemListView dialog);
}
