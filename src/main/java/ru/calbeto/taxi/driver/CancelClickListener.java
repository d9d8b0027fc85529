/*
 * Cancels the dialog when its button is pressed; cancelling, unlike a plain dismiss, also runs any
 * cancel listener the dialog has.
 */
package ru.calbeto.taxi.driver;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelClickListener(final MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.cancel();
    }
}
