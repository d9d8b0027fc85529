/*
 * Moves the grid fragment's adapter one page back on each click, then refreshes the paging
 * buttons' enabled state and the cells. Any error is logged.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

class PrevButtonListener implements View.OnClickListener {
    private final CustomizingGridFragment grid;

    PrevButtonListener(CustomizingGridFragment grid) {
        this.grid = grid;
    }

    @Override
    public void onClick(View v) {
        try {
            // The cells are redrawn after the move so they show the items of the new page.
            grid.gridAdapter.movePage(-1);
            grid.updateButtonsEnabled();
            grid.gridView.refreshCells();
        } catch (Exception e) {
            ErrorLog.log("Ошибка в меню (<)", e);
        }
    }
}
