package ru.calbeto.taxi.driver.util;

import android.content.Context;
import android.media.MediaPlayer;

import ru.calbeto.taxi.driver.SettingsStore;

/**
 * Signals events of a numbered type: setStatus plays the type's sound unless the type is muted.
 * AlarmSignal adds the muting rules and the extended (sound and text) signalling.
 */
public abstract class ServerConnector {
	protected Context context;
	protected Notifier output;
	protected SettingsStore settings;
	protected MediaPlayer player;

	protected ServerConnector(Context context, Notifier output, SettingsStore settings) {
		this.context = context;
		this.output = output;
		this.settings = settings;
	}

	public void setStatus(int type) {
		if (!isMuted(type)) {
			showMessage(type, null);
		}
	}

	protected boolean isMuted(int type) {
		return false;
	}

	/**
	 * Plays the sound of the type, stopping one still playing. Types without a sound play nothing.
	 * Failures are logged.
	 */
	protected void showMessage(int type, String message) {
		int sound = AlarmSignal.getSoundResource(type);
		if (sound == 0) {
			return;
		}
		try {
			if (player != null) {
				player.release();
			}
			player = MediaPlayer.create(context, sound);
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
			Logger.logError("Ошибка при воспроизведении сигнала", e);
		}
	}

	public abstract void vibrate(int type, String data);
}
