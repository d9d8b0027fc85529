/*
 * Tapping the balance value makes the fragment send its balance request command through
 * ServiceBus, reporting any failure through its messenger.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class BalanceClickListener implements View.OnClickListener {
    private final DriverInfoFragment fragment;

    BalanceClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.requestBalanceInfo();
    }
}
