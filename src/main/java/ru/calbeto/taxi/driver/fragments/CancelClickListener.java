package ru.calbeto.taxi.driver.fragments;

import android.view.View;

/**
 * Routes a click on its view to the fragment's requestRatingInfo.
 */
class CancelClickListener implements View.OnClickListener {
    final DriverInfoFragment fragment;

    CancelClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.requestRatingInfo();
    }
}
