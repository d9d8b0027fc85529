package ru.calbeto.taxi.driver.activity;

import android.app.AlertDialog;

import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * This runnable can dismiss supplied dialog safely. Dialog may be dismissed
 * more than one time.
 * 
 */
class SafeDialogDismisser implements Runnable {
	final ActivityBase activity;
	final AlertDialog dialog;
	/**
	 * Starts equal to dialog; run checks only this field.
	 */
	AlertDialog currentDialog;

	SafeDialogDismisser(ActivityBase activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
		currentDialog = this.dialog;
	}

	/**
	 * Dismisses only while the dialog is showing and its window still has a window manager.
	 * Otherwise the run does nothing.
	 */
	public void run() {
		try {
			if (currentDialog != null && currentDialog.isShowing()) {
				// Проверим, что представление, с которым ассоциирован диалог, не
				// удалено
				if (currentDialog.getWindow() != null
						&& currentDialog.getWindow().getWindowManager() != null)
					currentDialog.dismiss();
			}
		} catch (IllegalStateException e) {
			ErrorLog.log("Ошибка при закрытии диалога (is)", e);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException goes to Logger, while the other failures go to ErrorLog.
			Logger.logError("Ошибка при закрытии диалога (iae)", e);
		} catch (Exception e) {
			ErrorLog.log("Ошибка при закрытии диалога", e);
		}
	}
}
