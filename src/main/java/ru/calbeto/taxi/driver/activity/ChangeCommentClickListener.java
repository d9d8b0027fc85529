/*
 * Change-button handler: takes the row position from the view id and stores it as the selected
 * index, so the next loaded photo replaces that row's image.
 */
package ru.calbeto.taxi.driver.activity;

import android.view.View;

class ChangeCommentClickListener implements View.OnClickListener {

	final CommentAdapter adapter;

	ChangeCommentClickListener(CommentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		int position = view.getId();
		adapter.selectedIndex = position;
		adapter.choosePhoto();
	}
}
