/*
 * Holds the label and icon views of one file-list row, stored as that row's tag.
 */
package ru.calbeto.taxi.driver.activity;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	public TextView label;
	public ImageView icon;
	final FileListAdapter owner;

	ViewHolder(FileListAdapter owner) {
		this.owner = owner;
	}
}
