/*
 * Moves the grid fragment's adapter one page forward on each click, then refreshes the paging
 * buttons' enabled state and the cells. Any error is logged.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

class NextButtonListener implements View.OnClickListener {
    private final CustomizingGridFragment grid;

    NextButtonListener(CustomizingGridFragment grid) {
        this.grid = grid;
    }

    @Override
    public void onClick(View v) {
        try {
            // Buttons are updated after the move so they reflect the new page.
            grid.gridAdapter.movePage(1);
            grid.updateButtonsEnabled();
            grid.gridView.refreshCells();
        } catch (Exception e) {
            ErrorLog.log("Ошибка в меню (>)", e);
        }
    }
}
