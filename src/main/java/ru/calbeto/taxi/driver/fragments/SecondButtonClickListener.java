/*
 * Runs the fragment's command at index 1 of getItems when the second button is tapped.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class SecondButtonClickListener
        implements View.OnClickListener {
    private final CommandFragment owner;

    SecondButtonClickListener(CommandFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.runCommand(1);
    }
}
