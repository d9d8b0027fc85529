/*
 * Tap on the rating caption: the view is ignored, and each click calls requestRatingInfo again
 * with nothing here to stop repeats.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

/**
 * Routes a click on its view to the fragment's requestRatingInfo.
 */
class RatingCaptionClickListener implements View.OnClickListener {
    final DriverInfoFragment fragment;

    RatingCaptionClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.requestRatingInfo();
    }
}
