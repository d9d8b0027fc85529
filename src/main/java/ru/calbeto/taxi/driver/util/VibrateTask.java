/*
 * Background job that AlarmSignal.vibrate starts. It plays the configured sound through the
 * owner's output when setting 135 is on, except for types 5 and 6 in secure mode. It shows the
 * message when setting 136 is on. Exceptions are logged and end the job.
 */
package ru.calbeto.taxi.driver.util;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.SettingsStore;

class VibrateTask implements Runnable {
	final AlarmSignal owner;
	final int type;
	final String message;

	VibrateTask(AlarmSignal owner, int type, String message) {
		this.owner = owner;
		this.type = type;
		this.message = message;
	}

	@Override
	public void run() {
		try {
			SettingsStore prefs = ServerConfig.getInstance().getPrefs(owner.context);

			if (prefs.getBoolean(135) && owner.output != null
					&&
					!((type == 5 || type == 6) && ServerConfig.getInstance().isSecureMode())) {
				owner.output.playSound(prefs.getIntOrZero(83));
			}
			// Text output is checked on its own, so it can still show when the sound was skipped.
			if (owner.output != null && prefs.getBoolean(136)) {
				owner.output.showText(prefs.getIntOrZero(84), message);
			}
		} catch (Exception e) {
			Logger.logError("Ошибка в процессе вибрации/мигания", e);
		}
	}
}
