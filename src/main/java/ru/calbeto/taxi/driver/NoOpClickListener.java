/*
 * Dialog button handler that does nothing itself; the dialog's own button handling decides whether
 * it closes.
 */
package ru.calbeto.taxi.driver;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final OptionsActivity_Signals signals;

    NoOpClickListener(final OptionsActivity_Signals a) {
        this.signals = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
