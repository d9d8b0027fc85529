/*
 * "Open" button handler for the folder-pick dialog: it loads the chosen folder into the browser's
 * adapter, opening it instead of selecting it.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.DialogInterface;

class OpenFolderClickListener implements  DialogInterface.OnClickListener {

	final ActivitySelectFile fileActivity;
	final FileItem item;

	OpenFolderClickListener(ActivitySelectFile activity, FileItem item) {
		fileActivity = activity;
		this.item = item;
	}

	public void onClick(DialogInterface dialog, int which) {

		fileActivity.adapter.loadDirectory(item.path);
	}

}
