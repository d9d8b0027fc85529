/*
 * cancel, unlike dismiss, also fires any OnCancelListener set on the dialog, so cancel handling
 * registered there still runs.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

/**
 * Cancel button of the choice dialog. It only cancels, so no command runs.
 */
class ChoiceCancelClickListener
        implements DialogInterface.OnClickListener {
    private final CommandFragment owner;

    ChoiceCancelClickListener(CommandFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
