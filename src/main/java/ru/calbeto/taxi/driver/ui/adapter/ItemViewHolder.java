/*
 * Per-row holder, stored as the row's tag, that pairs the inflated row view with the adapter fixed
 * at construction.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.view.View;

/**
 * Holds the row view that ItemListAdapter inflated, kept in the view's tag.
 */
class ItemViewHolder
{
    View view;
    final ItemListAdapter adapter;

    ItemViewHolder(ItemListAdapter adapter)
    {
        this.adapter = adapter;
    }
}
