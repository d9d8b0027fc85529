/*
 * Map button of the order list: every click calls owner.openMap and ignores the view.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class MapButtonClickListener implements View.OnClickListener {
    final CustomizingListFragment owner;

    MapButtonClickListener(CustomizingListFragment listFragment) {
        owner = listFragment;
    }

    @Override
    public void onClick(View view) {
        owner.openMap();
    }
}
