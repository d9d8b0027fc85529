/*
 * Click handler for the trailing add button: sets the adapter's selection to -1, then opens the
 * photo source dialog, so the next photo becomes a new row.
 */
package ru.calbeto.taxi.driver.activity;

import android.view.View;

class AddCommentClickListener implements View.OnClickListener {

	final CommentAdapter adapter;

	AddCommentClickListener(CommentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		adapter.selectedIndex = -1;
		adapter.choosePhoto();

	}
}
