/*
 * Remove-button handler: deletes the row whose position is the view id (an int, so remove works by
 * index), then refreshes the send button and the list.
 */
package ru.calbeto.taxi.driver.activity;

import android.view.View;

class RemoveCommentClickListener implements View.OnClickListener {

	final CommentAdapter adapter;

	RemoveCommentClickListener(CommentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		int position = view.getId();
		adapter.comments.remove(position);
		adapter.activity.updateSendButton();
		adapter.notifyDataSetChanged();
	}
}
