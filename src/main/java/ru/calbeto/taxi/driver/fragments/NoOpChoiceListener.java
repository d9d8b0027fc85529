/*
 * Click handler for single-choice dialog items that does nothing, so a tap only moves the mark
 * until OK reads it.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

class NoOpChoiceListener implements DialogInterface.OnClickListener {
    final CommandItemClickListener listener;

    NoOpChoiceListener(CommandItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }
}
