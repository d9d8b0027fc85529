/*
 * Shares onPhotoClick with PhotoClickListener, so the no-photo view and the photo view react the
 * same way.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

/**
 * Routes a click on its view to the fragment's onPhotoClick.
 */
class NoPhotoClickListener implements View.OnClickListener {
    final DriverInfoFragment fragment;

    NoPhotoClickListener(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.onPhotoClick();
    }
}
