/*
 * Mirror of the next-page button, stepping by -1; the grid is redrawn only after the page and the
 * buttons have changed.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

/**
 * Moves the adapter back one page, then refreshes the buttons and grid. Any failure is logged,
 * not thrown.
 */
class ZonePrevClickListener implements View.OnClickListener {
    final ZoneGridPresenter fragment;

    ZonePrevClickListener(ZoneGridPresenter fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        try {
            // If setPage throws, the buttons and the grid are left as they were.
            fragment.adapter.setPage(-1);
            fragment.updateButtons();
            fragment.gridView.refreshCells();
        } catch (Exception e) {
            ErrorLog.log("Ошибка в меню (<)", e);
        }
    }
}
