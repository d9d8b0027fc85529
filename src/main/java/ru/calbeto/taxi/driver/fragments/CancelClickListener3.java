package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

/**
 * Cancel button of the choice dialog. It only cancels, so no command runs.
 */
class CancelClickListener3
        implements DialogInterface.OnClickListener {
    private final CommandFragment owner;

    CancelClickListener3(CommandFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
