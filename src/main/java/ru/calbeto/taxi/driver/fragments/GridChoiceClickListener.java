/*
 * Takes the item from the adapter by position, not from the clicked view, and hands it to
 * CustomizingGridFragment.showChoices.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.taxi.driver.ui.ListItem;

/**
 * Passes the tapped grid item to the owner's showChoices. The adapter must return ListItem
 * objects.
 */
class GridChoiceClickListener implements AdapterView.OnItemClickListener {
    private final CustomizingGridFragment owner;

    GridChoiceClickListener(CustomizingGridFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView parent, View view,
                            int pos, long id) {
        // Any other item type throws ClassCastException here, before showChoices runs.
        ListItem item = (ListItem) parent.getItemAtPosition(pos);

        owner.showChoices(item);
    }
}
