/*
 * Copies each text change in a form row's edit field into the setting found at the row position
 * held in that field's id.
 */
package ru.calbeto.taxi.driver.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class TextChangeWatcher implements TextWatcher {
    final InputItemAdapter adapter;
    EditText editText;

    public TextChangeWatcher(InputItemAdapter adapter,
                             EditText editText) {
        this.adapter = adapter;
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The id is read at each change, not at construction, so a recycled field updates the
        // setting it is bound to now.
        int id = editText.getId();
        if (id < this.adapter.items.size()) {
            ru.calbeto.taxi.driver.ui.SettingField itemTo = (ru.calbeto.taxi.driver.ui.SettingField) adapter.items.elementAt(id);
            // The setText call in getView also triggers this, which writes the shown display value
            // back into the setting as a string.
            itemTo.setValue(editable.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
