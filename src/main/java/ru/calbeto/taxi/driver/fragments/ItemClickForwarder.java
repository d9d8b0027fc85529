/*
 * Forwards list row clicks to MenuFragment.onMenuItemSelected. It passes the clicked row's adapter
 * item, so the list must hold ListEntry objects.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.taxi.driver.ui.ListEntry;

class ItemClickForwarder implements AdapterView.OnItemClickListener {
    final MenuFragment fragment;

    ItemClickForwarder(MenuFragment menuFragment) {
        this.fragment = menuFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Any other item type at this position throws ClassCastException here.
        fragment.onMenuItemSelected((ListEntry) adapter.getItemAtPosition(position));
    }
}
