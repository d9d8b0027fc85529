/*
 * Tapping the rating value makes the fragment send its rating request command through ServiceBus.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class RatingClickListener implements View.OnClickListener {
    private final DriverInfoFragment fragment;

    RatingClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.requestRatingInfo();
    }
}
