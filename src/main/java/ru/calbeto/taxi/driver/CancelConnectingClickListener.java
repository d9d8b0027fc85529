/*
 * Cancel button of the connecting dialog: it closes the dialog, clears MainActivity's static
 * connecting flag, lets the activity show the cancelled state and drops the activity's dialog
 * reference.
 */
package ru.calbeto.taxi.driver;

import android.content.DialogInterface;

class CancelConnectingClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelConnectingClickListener(final MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
        MainActivity.connecting = false;
        this.activity.showCancelConnecting();
        this.activity.connectDialog = null;
    }
}
