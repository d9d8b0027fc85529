/*
 * Forwards a tap to owner.alertData.secondAction, looked up at click time, so it runs whatever
 * action the fragment holds when the tap arrives.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

class AlertSecondClickListener implements View.OnClickListener {
	
	final AlertFragment owner;
	
	AlertSecondClickListener(AlertFragment owner) {
		// The clicked view is not passed on, and any exception is logged rather than rethrown.
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		try {
			owner.alertData.secondAction.onClick(null);
		} catch (Exception e) {
			ErrorLog.log("Ошибка в меню (>)", e);
		}				
	}

}
