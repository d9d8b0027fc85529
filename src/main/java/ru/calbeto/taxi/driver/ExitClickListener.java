/*
 * A dialog button that ignores the dialog and button it gets and asks MainActivity to exit the
 * application.
 */
package ru.calbeto.taxi.driver;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitClickListener(final MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        this.activity.exitApplication();
    }
}
