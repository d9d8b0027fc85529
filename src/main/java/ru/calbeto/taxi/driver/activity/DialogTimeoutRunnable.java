/*
 * Runnable that waits the given number of seconds on a private lock, then cancels the wait dialog
 * that was current when it was built. The wait blocks whatever thread runs it.
 */
package ru.calbeto.taxi.driver.activity;

import android.app.Dialog;

import ru.calbeto.taxi.driver.util.Logger;

class DialogTimeoutRunnable implements Runnable {
		final ActivityBase activity;
		final int seconds;
		final Dialog dialog;
		final int timeoutMillis;
		DialogTimeoutRunnable(ActivityBase activity, int seconds){
			this.activity = activity;
			this.seconds = seconds;
			this.dialog = activity.waitingDialog;
			// For example, 30 seconds gives 30000 ms. 0 gives wait(0), which waits with no
			// timeout.
			timeoutMillis = ((seconds) * 1000);
		}
		public void run() {
			try {
				final Object mPauseLock = new Object();
				synchronized (mPauseLock) {
					mPauseLock.wait(timeoutMillis);
				}
				dialog.cancel();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
