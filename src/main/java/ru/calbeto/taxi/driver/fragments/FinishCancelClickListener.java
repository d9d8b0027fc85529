/*
 * Uses cancel, not dismiss, so any OnCancelListener the dialog has also fires; which button was
 * pressed is ignored.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

/**
 * Closes the finish-order confirmation without finishing the order.
 */
class FinishCancelClickListener implements DialogInterface.OnClickListener {
    final TaxometerFragment owner;

    FinishCancelClickListener(TaxometerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
