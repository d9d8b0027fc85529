/*
 * Runs the fragment's command at index 0 of getItems when the first button is tapped.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class FirstButtonClickListener implements View.OnClickListener {
    private final CommandFragment owner;

    FirstButtonClickListener(CommandFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.runCommand(0);
    }
}
