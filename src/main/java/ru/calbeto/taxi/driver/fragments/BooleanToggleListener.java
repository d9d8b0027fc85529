/*
 * Flips the boolean setting behind a clicked checkbox. The checkbox id holds the row position set
 * in InputItemAdapter.getView, and that position indexes the adapter's shared items Vector.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class BooleanToggleListener implements View.OnClickListener {
    final InputItemAdapter adapter;

    BooleanToggleListener(InputItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id < this.adapter.items.size()) {
            ru.calbeto.taxi.driver.ui.BooleanSetting item = (ru.calbeto.taxi.driver.ui.BooleanSetting) this.adapter.items.elementAt(id);
            item.setValue(!((Boolean) item.getValue()));
        }
    }
}
