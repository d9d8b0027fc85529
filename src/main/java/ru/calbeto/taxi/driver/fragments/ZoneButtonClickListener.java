package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class ZoneButtonClickListener implements View.OnClickListener {
    final CustomizingListFragment owner;

    ZoneButtonClickListener(CustomizingListFragment listFragment) {
        owner = listFragment;
    }

    @Override
    public void onClick(View view) {
        owner.openMap();
    }
}
