/*
 * Self-rescheduling tick that adds one to a progress bar each second through the given handler. It
 * keeps reposting itself until it is removed from the handler.
 */
package ru.calbeto.taxi.driver.activity;

import android.os.Handler;
import android.widget.ProgressBar;

import ru.calbeto.taxi.driver.util.ErrorLog;

class ProgressTickRunnable implements Runnable {
	final ActivityBase activity;
	final ProgressBar progressBar;
	final Handler handler;

	ProgressTickRunnable(ActivityBase activity, ProgressBar progressBar, Handler handler) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.handler = handler;
	}
	
	public void run() {
		try {
			int current = progressBar.getProgress();
			progressBar.setProgress(current + 1);
			// Reposting sits inside the try, so any exception above ends the ticking.
			handler.postDelayed(this, 1000);
		} catch (Exception e) {
			ErrorLog.log("Ошибка при обновлении прогресса диалога", e);
		}
	}
}
