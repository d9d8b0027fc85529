/*
 * Connect button of the login screen: every click hands over to owner.submitCredentials.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class ConnectClickListener implements View.OnClickListener {

	final LoginFragment owner;

	ConnectClickListener(final LoginFragment loginFragment) {
		this.owner = loginFragment;
	}

	@Override
	public void onClick(View view) {
		owner.submitCredentials();
	}
}
