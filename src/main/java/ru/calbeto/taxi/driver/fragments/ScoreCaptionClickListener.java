/*
 * Tap on the score caption: the view is ignored, and each click calls requestScoreInfo again with
 * nothing here to stop repeats.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

/**
 * Routes a click on its view to the fragment's requestScoreInfo.
 */
class ScoreCaptionClickListener implements View.OnClickListener {
    final DriverInfoFragment fragment;

    ScoreCaptionClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.requestScoreInfo();
    }
}
