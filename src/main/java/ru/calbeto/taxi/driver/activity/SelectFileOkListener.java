/*
 * Confirms a file choice: returns the chosen item's path to the caller under the "result" extra
 * with RESULT_OK, then finishes the activity. The item is fixed when the listener is created, so
 * each file's dialog needs its own instance.
 */
package ru.calbeto.taxi.driver.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class SelectFileOkListener implements DialogInterface.OnClickListener {

	final ActivitySelectFile activity;
	final FileItem item;

	SelectFileOkListener(ActivitySelectFile activity, FileItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", this.item.path);
		intent.putExtras(bundle);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
};
