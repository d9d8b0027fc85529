/*
 * Tapping the score value makes the fragment send its score request command through ServiceBus.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class ScoreClickListener implements View.OnClickListener {
    private final DriverInfoFragment fragment;

    ScoreClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.requestScoreInfo();
    }
}
