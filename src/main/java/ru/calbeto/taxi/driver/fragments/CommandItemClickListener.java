/*
 * Opens a choice dialog when a MultiChoiceSetting row of the form list is tapped, and ignores taps
 * on other rows. An unordered setting gets a single-choice list with one item preselected, and an
 * ordered one gets a multi-choice list that starts from its checked states. Cancel closes the
 * dialog through DismissClickListener and leaves the setting as it was. OK hands the dialog to
 * ChoiceConfirmListener, which reads the checked positions from the dialog's ListView and writes
 * them back.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class CommandItemClickListener implements AdapterView.OnItemClickListener {
    final InputQueryFragment fragment;

    CommandItemClickListener(InputQueryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Positions at or past the field count are ignored, so a stale position cannot index past
        // the Vector.
        if (position < fragment.section.getFields().size()) {
            final ru.calbeto.taxi.driver.ui.SettingField selectedItem = (ru.calbeto.taxi.driver.ui.SettingField) fragment.section.getFields().get(position);

            if (selectedItem instanceof ru.calbeto.taxi.driver.ui.MultiChoiceSetting) {

                final ru.calbeto.taxi.driver.ui.MultiChoiceSetting choiceItem = (ru.calbeto.taxi.driver.ui.MultiChoiceSetting) selectedItem;
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                if (!choiceItem.ordered) {
                    // The item listener does nothing, so a tap only moves the mark, and the value
                    // is taken when OK is pressed.
                    NoOpChoiceListener actionListener = new NoOpChoiceListener(this);

                    // preselect the first checked choice, or none
                    int checkedItem = -1;
                    boolean[] checkedStates = choiceItem.getCheckedStates();
                    // For example, states {false, true, true} give 1. All false leaves -1, which
                    // shows the list with no item checked.
                    for (int i = 0; i < checkedStates.length; i++) {
                        if (checkedStates[i]) {
                            checkedItem = i;
                            break;
                        }
                    }
                    builder.setSingleChoiceItems(choiceItem.getChoiceNames(),
                            checkedItem, actionListener);

                } else {
                    // There is no per-click listener here, because the dialog keeps the checks
                    // itself and ChoiceConfirmListener reads them afterwards.
                    builder.setMultiChoiceItems(choiceItem.getChoiceNames(),
                            choiceItem.getCheckedStates(), null);
                }

                builder.setNeutralButton(ru.calbeto.taxi.driver.maxima.org505.disp2.R.string.command_cancel,
                        new DismissClickListener(this));

                builder.setPositiveButton(ru.calbeto.taxi.driver.maxima.org505.disp2.R.string.command_ok,
                        new ChoiceConfirmListener(this,
                                choiceItem));

                builder.setCancelable(true);

                builder.show();
            }
        }
    }
}
