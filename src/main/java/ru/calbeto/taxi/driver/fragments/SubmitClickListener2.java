package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class SubmitClickListener2 implements View.OnClickListener {

	final LoginFragment owner;

	SubmitClickListener2(final LoginFragment loginFragment) {
		this.owner = loginFragment;
	}

	@Override
	public void onClick(View view) {
		owner.submitCredentials();
	}
}
