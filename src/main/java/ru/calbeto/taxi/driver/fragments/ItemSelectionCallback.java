/*
 * Contract for a source that supplies a raw Vector of items and receives the chosen ListEntry.
 */
package ru.calbeto.taxi.driver.fragments;

import java.util.Vector;

import ru.calbeto.taxi.driver.ui.ListEntry;

public interface ItemSelectionCallback {
    Vector getItems();

    void onItemSelected(ListEntry selectedItem);
}
