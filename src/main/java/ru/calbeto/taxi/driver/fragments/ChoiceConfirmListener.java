/*
 * Copies the choices checked in a setting's choice dialog into its MultiChoiceSetting when OK is
 * pressed, then redraws the form list.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ListView;

class ChoiceConfirmListener implements DialogInterface.OnClickListener {
    final CommandItemClickListener listener;
    final ru.calbeto.taxi.driver.ui.MultiChoiceSetting choiceItem;

    ChoiceConfirmListener(CommandItemClickListener listener, ru.calbeto.taxi.driver.ui.MultiChoiceSetting choiceItem) {
        this.listener = listener;
        this.choiceItem = choiceItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The selection is rebuilt from scratch, so entries left unchecked drop out and only
        // positions the dialog reports as true are applied again.
        choiceItem.clearSelection();
        ListView resultList = ((AlertDialog) dialog).getListView();
        SparseBooleanArray checked = resultList.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            int pos = checked.keyAt(i);
            if (checked.get(pos)) {
                if (!choiceItem.ordered) {
                    choiceItem.toggleChoice(pos);
                } else {
                    choiceItem.selectChoice(pos);
                }
            }
        }
        // Redrawing lets the selector row show the new display value built from the updated
        // choices.
        listener.fragment.adapter.notifyDataSetChanged();
    }
}
