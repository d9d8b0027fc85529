/*
 * Saves a row's edited text into the adapter when its field loses focus; gaining focus does
 * nothing. The row is looked up by the view id rather than by the Map passed in. Ids at or past
 * the list size are skipped, so text from a row that has been removed is dropped.
 */
package ru.calbeto.taxi.driver.activity;

import android.view.View;
import android.widget.EditText;

import java.util.Map;

import ru.calbeto.taxi.driver.AppConfig;

class CommentFocusListener implements View.OnFocusChangeListener {

	final CommentAdapter adapter;
	final Map item;

	CommentFocusListener(CommentAdapter adapter, Map item) {
		super();
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus)
			return;
		else {
			EditText editText = (EditText) view;
			int position = view.getId();
			if (position < adapter.comments.size()) {
				if (AppConfig.isDebug()) {
					String old = (String) item.get("comment");
					String newText = editText.getText().toString();
				}
				Map item = (Map) adapter.comments.get(position);
				item.put("comment", editText.getText().toString());
			}
		}
	}
}
