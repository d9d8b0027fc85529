/*
 * Next-page button handler: it moves the owner's adapter by one page forward, re-evaluates both
 * page buttons and redraws the grid cells, logging any failure, including a null adapter.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

class NextPageClickListener implements View.OnClickListener {
    final GridMenuController owner;

    NextPageClickListener(GridMenuController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {

            owner.adapter.setPage(1);

            owner.updateButtonsEnabled();

            owner.gridView.refreshCells();

        } catch (Exception ex) {
            ErrorLog.log("Ошибка в меню (>)", ex);
        }
    }
}
