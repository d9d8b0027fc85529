/*
 * Tap on a district grid cell: the entry comes from the adapter by position rather than from the
 * tapped view and is passed to ZoneGridPresenter.onDistrictSelected. The view and row id are
 * unused.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.taxi.driver.ui.ListEntry;

/**
 * Passes the tapped entry to ZoneGridPresenter.onDistrictSelected. The adapter's item must be a
 * ListEntry, or the cast throws.
 */
class ZoneCellClickListener implements AdapterView.OnItemClickListener {
    final ZoneGridPresenter owner;

    ZoneCellClickListener(ZoneGridPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View v, int position, long id) {
        owner.onDistrictSelected((ListEntry) adapterView.getItemAtPosition(position));
    }
}
