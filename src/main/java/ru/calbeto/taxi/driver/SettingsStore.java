/*
 * Wraps SharedPreferences with numeric setting ids stored under the key "KEY_" plus the id. The
 * constructor seeds defaults on every creation, but each putDefault writer only writes a key that
 * is absent, so values already saved are kept. Each write commits on its own, and getString
 * repairs a key that holds a value of another type.
 */
package ru.calbeto.taxi.driver;

import android.content.SharedPreferences;

public class SettingsStore {
	
	SharedPreferences prefs;
	
	public SettingsStore(SharedPreferences prefs) {
		this.prefs = prefs;
		initDefaults();
	}
	
	public int getIntOrZero(int id) {
		// Reads an int, giving 0 when the key is absent.
		return getInt(id, 0);
	}

	protected void initDefaults() {
		
		// Ids are stored as KEY_137 and so on. Each line writes only if that key is absent.
		putDefaultBoolean(137, false);

		putDefaultString(1, "");
		putDefaultString(2, "");		
		putDefaultString(3, "");
		putDefaultString(5, "");
        putDefaultString(6, "");
		putDefaultString(7, "comm:com7;baudrate=9600");
		putDefaultString(8, "");
        putDefaultString(9, "");
		
		putDefaultBoolean(134, true);
		putDefaultInt(69, 50);

		putDefaultBoolean(135, true);
		putDefaultInt(83, 3);

		putDefaultBoolean(136, true);
		putDefaultInt(84, 3);
		

		putDefaultBoolean(128, true);
		putDefaultString(85, "-2");
		putDefaultString(86, "-2");
		
		putDefaultBoolean(129, false);
		putDefaultInt(71, 15);
		
		putDefaultBoolean(132, true);
		putDefaultInt(81, 7);
		putDefaultInt(82, 5);
		
		// double values are stored as their long bits
		putDefaultLong(192, Double.doubleToLongBits(6371.01));
		putDefaultLong(194, Double.doubleToLongBits(0.01));
		putDefaultLong(195, 2L);
		
		putDefaultInt(77, 3);
		putDefaultBoolean(131, false);
		putDefaultInt(78, 50);
		putDefaultInt(79, 50);
		putDefaultInt(80, 50);
		putDefaultInt(76, 30);		
		
		putDefaultInt(65, 1);
		putDefaultInt(66, 1);
		putDefaultInt(67, 0);

		// This has no effect on a fresh store because key 128 was already set to true above, and
		// putDefaultBoolean skips existing keys. The repeat for 5 is likewise a no-op.
		putDefaultBoolean(128, false);
		
		putDefaultString(5, "");
		
		putDefaultBoolean(142, true);
		putDefaultBoolean(143, true);
		putDefaultBoolean(144, true);
		putDefaultBoolean(145, true);
		putDefaultBoolean(146, true);
		putDefaultBoolean(147, false);
		putDefaultBoolean(148, false);
		putDefaultBoolean(149, false);
		putDefaultBoolean(150, true);
		putDefaultBoolean(151, true);
		putDefaultBoolean(152, true);
		putDefaultBoolean(153, true);
		putDefaultBoolean(154, true);
		putDefaultBoolean(155, true);
		
		// Ids offset by 100000 pair with the boolean ids 142–155 above; the values are kept as
		// strings.
		putDefaultString(100142, "17");
		putDefaultString(100143, "19");
		putDefaultString(100144, "17");
		putDefaultString(100145, "15");
		putDefaultString(100146, "16");
		putDefaultString(100147, "18");
		putDefaultString(100148, "16");
		putDefaultString(100149, "18");
		putDefaultString(100150, "18");
		putDefaultString(100151, "8");
		putDefaultString(100152, "15");
		putDefaultString(100153, "20");
		putDefaultString(100154, "15");
		putDefaultString(100155, "20");
		
		putDefaultBoolean(160, false);
		putDefaultInt(87, 10);
		putDefaultInt(88, 2);
		putDefaultInt(89, 300);
		
		putDefaultString(90, "15");
		putDefaultString(91, "3");
		putDefaultString(92, "2");
		putDefaultString(93, "3");
		putDefaultString(94, "3");
		putDefaultString(98, "default");
		putDefaultString(95, "3");
		putDefaultString(96, "3");
		putDefaultString(97, "2");		
	}
	
	protected final void putDefaultInt(int name, int defValue) {
		// The value is written only when the key is absent. Without this check, every construction
		// would overwrite saved user values.
		if (!prefs.contains("KEY_" + name)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("KEY_" + name, defValue);
			// commit writes synchronously, so each default costs a separate write when it is
			// missing.
			editor.commit();
		}
	}

	public final void putInt(int name, int value) {
		// Unlike the default writers, this always overwrites.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEY_" + name, value);
		editor.commit();
	}

	protected final void putDefaultString(int name, String defValue) {
		if (!prefs.contains("KEY_" + name)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("KEY_" + name, defValue);
			editor.commit();
		}
	}

	public final void putString(int name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_" + name, value);
		editor.commit();
	}

	protected final void putDefaultBoolean(int name, boolean defValue) {
		if (!prefs.contains("KEY_" + name)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("KEY_" + name, defValue);
			editor.commit();
		}
	}	
	
	protected final void putDefaultLong(int name, long defValue) {
		if (!prefs.contains("KEY_" + name)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("KEY_" + name, defValue);
			editor.commit();
		}
	}

	public final void putLong(int name, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("KEY_" + name, value);
		editor.commit();
	}

	public long getLong(int id, long def) {
		return prefs.getLong("KEY_" + id, def);
	}	

	/**
	 * An absent key reads as false.
	 */
	public boolean getBoolean(int id) {
		return getBooleanOrDefault(id, false);
	}

	public boolean getBooleanOrDefault(int id, boolean def) {
		return prefs.getBoolean("KEY_" + id, def);
	}

	/**
	 * A value of another type under the key makes SharedPreferences throw ClassCastException; only
	 * getString recovers from that.
	 */
	public int getInt(int id, int def) {
		return prefs.getInt("KEY_" + id, def);
	}

	public String getString(int id, String def) {
		try {
			return prefs.getString("KEY_" + id, def);
		} catch (ClassCastException cce) {
			// a value of another type is stored under the key: replace it with the default
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("KEY_" + id);
			editor.putString("KEY_" + id, def);
			editor.commit();
		}
		// Reached only after the catch, so the caller gets the default that was just written.
		return def;
	}
}
