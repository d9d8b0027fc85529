/*
 * Next-page button of the district grid, paired with ZonePrevClickListener; it reaches into the
 * presenter's adapter and gridView directly.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

class ZoneNextClickListener implements View.OnClickListener {
    final ZoneGridPresenter fragment;

    ZoneNextClickListener(ZoneGridPresenter zoneGridPresenter) {
        this.fragment = zoneGridPresenter;
    }

    @Override
    public void onClick(View view) {
        try {
            // Shifts one page forward first, so updateButtons and the grid refresh both see the
            // new page.
            fragment.adapter.setPage(1);
            fragment.updateButtons();
            fragment.gridView.refreshCells();
        } catch (Exception e) {
            // Any failure in the three steps is logged and swallowed, so an error while paging
            // never escapes the click handler.
            ErrorLog.log("Ошибка в меню (>)", e);
        }
    }
}
