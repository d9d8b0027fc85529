/*
 * Click handler for the right menu arrow. It steps the paged adapter with setPage(1), then updates
 * the arrow states and redraws the grid cells; errors are logged.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

class MenuNextClickListener implements View.OnClickListener {

	final MenuFragment owner;

	MenuNextClickListener(final MenuFragment menuFragment) {
		this.owner = menuFragment;
	}

	@Override
	public void onClick(View v) {
		try {
			owner.adapter.setPage(1);
			owner.updateScrollButtons();
			owner.itemsGrid.refreshCells();
		} catch (Exception e) {
			ErrorLog.log("Ошибка в меню (>)", e);
		}
	}
}
