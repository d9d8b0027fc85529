/*
 * Forwards a tapped grid cell to the owner controller by casting the adapter item at that position
 * to ListEntry; onMenuItemSelected ignores a null item.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.taxi.driver.ui.ListEntry;

class GridItemClickListener implements AdapterView.OnItemClickListener {
    final GridMenuController owner;

    GridItemClickListener(GridMenuController owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View v, int position, long id) {
        owner.onMenuItemSelected((ListEntry) adapterView.getItemAtPosition(position));
    }
}
