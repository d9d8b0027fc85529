/*
 * Opens the system location source settings from MainActivity with request code 0, so that
 * activity's result callback receives code 0 when the user returns.
 */
package ru.calbeto.taxi.driver;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    LocationSettingsClickListener(final MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        final Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        this.activity.startActivityForResult(intent, 0);
    }
}
