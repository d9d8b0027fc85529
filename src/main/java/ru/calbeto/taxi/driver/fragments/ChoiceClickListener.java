/*
 * Handles a tap in the choice dialog from showChoices. It finds the tapped entry in the owner's
 * choices by its position, then either shows the item's subtitle for id 255 or sends that entry's
 * command for the item's key, and closes the dialog.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.ListItem;

class ChoiceClickListener implements DialogInterface.OnClickListener {
    private final ListItem choice;
    private final CommandFragment owner;

    ChoiceClickListener(CommandFragment owner, ListItem choice) {
        this.owner = owner;
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int choiceId = ((ListEntry) owner.choices.elementAt(which)).id;
        if (choiceId == 255)
            owner.messenger.onInfo2(choice.getSubtitle());
        else
            owner.onItemsSelected(new String[]{choice.getKey()}, choiceId, owner.dataSource.getViewId());
        dialog.dismiss();
    }
}
