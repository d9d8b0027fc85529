/*
 * The list counterpart of the grid listener: the adapter's item at the tapped position is cast to
 * ListItem and passed to CustomizingListFragment.showChoices, so any other item type throws
 * ClassCastException.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.taxi.driver.ui.ListItem;

class ListChoiceClickListener implements AdapterView.OnItemClickListener {
    final CustomizingListFragment owner;

    ListChoiceClickListener(CustomizingListFragment listFragment) {
        owner = listFragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        owner.showChoices((ListItem) adapterView.getItemAtPosition(i));
    }
}
