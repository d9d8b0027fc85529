/*
 * Click handler for an alert's first button: it runs the owner fragment's first action with a null
 * View and logs any exception instead of letting it escape.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

import ru.calbeto.taxi.driver.util.ErrorLog;

class AlertFirstClickListener implements View.OnClickListener {
	final AlertFragment owner;

	AlertFirstClickListener(AlertFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		try {

			owner.alertData.firstAction.onClick(null);

		} catch (Exception ex) {
			ErrorLog.log("Ошибка в меню (<)", ex);
		}
	}
}
