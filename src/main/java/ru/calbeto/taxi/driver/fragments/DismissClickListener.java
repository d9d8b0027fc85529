/*
 * Closes the choice dialog on cancel and leaves the setting's choices as they were before it
 * opened.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final CommandItemClickListener listener;

    DismissClickListener(CommandItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
