/*
 * Logs through GpsTracker that the user declined to turn GPS on; nothing else happens when this
 * dialog button is pressed.
 */
package ru.calbeto.taxi.driver;

import android.content.DialogInterface;

import ru.calbeto.gps.GpsTracker;

class GpsRefusedClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    GpsRefusedClickListener(final MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        GpsTracker.log("Пользователь отказался включать GPS");
    }
}
