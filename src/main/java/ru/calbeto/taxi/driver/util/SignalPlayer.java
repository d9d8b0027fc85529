/*
 * Turns an event type into sound. setStatus asks isMuted, which subclasses override, and then
 * showMessage looks up the sound setting for the type and hands it to play. play and playSound
 * share one MediaPlayer field, which is swapped under the object's lock.
 */
package ru.calbeto.taxi.driver.util;

import android.content.Context;
import android.media.MediaPlayer;

import ru.calbeto.taxi.driver.SettingsStore;

/**
 * Signals events of a numbered type: setStatus plays the sound chosen for the type unless the type
 * is muted. AlarmSignal adds the muting rules and the extended (sound and text) signalling.
 */
public abstract class SignalPlayer {
	protected Context context;
	protected Notifier output;
	protected SettingsStore settings;
	protected MediaPlayer player;

	protected SignalPlayer(Context context, Notifier output, SettingsStore settings) {
		this.context = context;
		this.output = output;
		this.settings = settings;
	}

	public void setStatus(int type) {
		if (!isMuted(type)) {
			// The message is passed as null; the base showMessage ignores it and only plays the
			// sound.
			showMessage(type, null);
		}
	}

	protected boolean isMuted(int type) {
		return false;
	}

	/**
	 * Plays the sound chosen for the type in the sound settings (setting 100141 + type): the path
	 * of a sound file, or the number of a built-in sound. None is played when none is chosen.
	 */
	protected void showMessage(int type, String message) {
		play(settings.getString(100141 + type, null));
	}

	/**
	 * Plays built-in sound number sound (AlarmSignal.getSoundResource).
	 */
	public void playSound(int sound) {
		play(String.valueOf(sound));
	}

	/**
	 * A number is a built-in sound (0 and unknown numbers play nothing), any other text the path
	 * of a sound file. A sound still playing is stopped first. Failures are logged.
	 */
	synchronized void play(String sound) {
		if (FormatUtils.isEmpty(sound)) {
			return;
		}
		try {
			MediaPlayer next;
			if (sound.matches("-?\\d+")) {
				int resource = AlarmSignal.getSoundResource(Integer.parseInt(sound));
				// An unknown number returns before the swap, so a sound already playing goes on.
				if (resource == 0) {
					return;
				}
				// MediaPlayer.create returns null when the resource can't be loaded; the old
				// player is then released and nothing starts.
				next = MediaPlayer.create(context, resource);
			} else {
				next = new MediaPlayer();
				next.setDataSource(sound);
				next.prepare();
			}
			// The new player is prepared before the old one is released, so a file that fails to
			// load throws before the swap and the current sound keeps playing.
			if (player != null) {
				player.release();
			}
			player = next;
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
			Logger.logError("Ошибка при воспроизведении сигнала: " + sound, e);
		}
	}

	public abstract void vibrate(int type, String data);
}
