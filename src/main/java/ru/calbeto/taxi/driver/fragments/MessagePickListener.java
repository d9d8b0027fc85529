/*
 * Inserts a tapped standard message into the fragment's text input. The row's title replaces the
 * current selection, or the whole text when there is no selection, and the cursor is placed right
 * after the inserted title.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.util.FormatUtils;

class MessagePickListener implements AdapterView.OnItemClickListener {
    final StandardMessagesFragment fragment;

    MessagePickListener(StandardMessagesFragment standardMessagesFragment) {
        this.fragment = standardMessagesFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        String title = ((ListItem) adapter.getItemAtPosition(position)).getTitle();
        // Rows with an empty title leave the input untouched.
        if (!FormatUtils.isEmpty(title)) {
            EditText editText = fragment.messageInput;
            String str;
            String messageText = String.valueOf(fragment.messageInput.getText());
            int selectStart = editText.getSelectionStart();
            int selectEnd = editText.getSelectionEnd();
            // Without a selection the picked text replaces the whole input
            if (selectStart < 0 || selectEnd < 0) {
                str = title;
                selectStart = 0;
            } else {
                // Example: text "abc def" with selection 4..7 and title "xyz" gives "abc xyz".
                // With start equal to end, the title is inserted at the cursor.
                str = messageText.substring(0, selectStart) + title + messageText.substring(selectEnd);
            }
            fragment.messageInput.setText(str);
            // The cursor goes to selectStart plus the title length, so 4 + 3 = 7 in the example.
            // It goes to the title's length when the whole text was replaced.
            editText.setSelection(selectStart + title.length());
        }
    }
}
