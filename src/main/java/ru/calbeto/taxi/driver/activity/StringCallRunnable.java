/*
 * Runnable that hands its stored message to the activity's onError when run, and logs any
 * exception instead of throwing it.
 */
package ru.calbeto.taxi.driver.activity;

import ru.calbeto.taxi.driver.util.Logger;

	class StringCallRunnable implements Runnable {
		final ActivityBase activity;
		final String message;

		StringCallRunnable(ActivityBase activity, String message) {
			this.activity = activity;
			this.message = message;
		}

		public void run() {
			try {
				activity.onError(message);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
