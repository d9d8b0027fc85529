/*
 * Alarm sound player built on SignalPlayer. It maps sound numbers 1 to 20 to raw resources, and it
 * adds two static silencing flags for types 5 and 6 plus settings checks to the base muting. For
 * unsilenced types 5 and 6 it starts a background VibrateTask before showing the message.
 */
package ru.calbeto.taxi.driver.util;

import android.content.Context;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.SettingsStore;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class AlarmSignal extends SignalPlayer {

	public AlarmSignal(Context context, Notifier output, SettingsStore settings) {
		super(context, output, settings);
	}
	
	/**
	 * Static, so setSilenced affects every AlarmSignal instance at once.
	 */
	private static boolean silencedTypeFive;
	private static boolean silencedTypeSix;
	
	public static void setSilenced(boolean silencedTypeFive, boolean silencedTypeSix) {
		AlarmSignal.silencedTypeFive = silencedTypeFive;
		AlarmSignal.silencedTypeSix = silencedTypeSix;
	}
	
	/**
	 * Any number outside 1 to 20, including 0, returns 0.
	 */
	public static int getSoundResource(int type) {
		int result = 0;
		
		switch(type){
			case 1:
				result = R.raw.alarm;
				break;
			case 2:
				result = R.raw.away;
				break;
			case 3:
				result = R.raw.bell;
				break;
			case 4:
				result = R.raw.bugle;
				break;
			case 5:
				result = R.raw.chime;
				break;
			case 6:
				result = R.raw.crow;
				break;
			case 7:
				result = R.raw.cuckooclock;
				break;
			case 8:
				result = R.raw.drum;
				break;
			case 9:
				result = R.raw.elves;
				break;
			case 10:
				result = R.raw.growth;
				break;
			case 11:
				result = R.raw.shurik;
				break;
			case 12:
				result = R.raw.snow;
				break;
			case 13:
				result = R.raw.spring;
				break;
			case 14:
				result = R.raw.typewriter;
				break;
			case 15:
				result = R.raw.fall;
				break;
			case 16:
				result = R.raw.gong_small;
				break;
			case 17:
				result = R.raw.accord;
				break;
			case 18:
				result = R.raw.sunrise;
				break;
			case 19:
				result = R.raw.signal;
				break;
			case 20:
				result = R.raw.up;
				break;
		}		
		
		return result;
	}

	@Override
	protected boolean isMuted(int type) {
		// Muted when the base says so, when type 5 or 6 is silenced, when setting 134 is off, or
		// when the per-type setting type + 141 is off. Type 3, for instance, checks setting 144.
		// Both settings count as on when unset.
		SettingsStore prefs = ServerConfig.getInstance().getPrefs(context);

		return super.isMuted(type)
				||
				(type == 5 && silencedTypeFive)
				||
				(type == 6 && silencedTypeSix)
				||
				!prefs.getBooleanOrDefault(134, true) 
				|| !prefs.getBooleanOrDefault(type + 142 - 1, true);
	}
	
	@Override
	protected void showMessage(int type, String message) {
		// Only unsilenced types 5 and 6 vibrate, type 6 with the first text and type 5 with the
		// second; the base showMessage runs in every case.
		if (type == 5 && !silencedTypeFive || type == 6 && !silencedTypeSix){
			this.vibrate(type, 
					type == 6 ? "ВНИМАНИЕ!\nСВЯЗЬ ВОССТАНОВЛЕНА" : "ВНИМАНИЕ!\nСВЯЗЬ ПОТЕРЯНА");
		}
		super.showMessage(type, message);
	}
	
	@Override
	public void vibrate(int type, String data) {
		try {
			// A VibrateTask starts on a new thread when there is no player or the player is
			// playing; a player that exists but is stopped starts nothing. Start failures are
			// logged, not thrown.
			if (player == null || (player != null && player.isPlaying())) {
				new Thread(new VibrateTask(this, type, data)).start();
			}
		} catch (Exception e) {
			Logger.logError("Ошибка в процессе запуска \"расширенной\" сигнализации", e);
		}
	}
}
