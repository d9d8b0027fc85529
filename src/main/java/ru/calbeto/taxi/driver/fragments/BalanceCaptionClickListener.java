/*
 * Tapping the balance caption sends the same balance request as tapping the value, through the
 * fragment's requestBalanceInfo.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class BalanceCaptionClickListener implements View.OnClickListener {
    private final DriverInfoFragment fragment;

    BalanceCaptionClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.requestBalanceInfo();
    }
}
