/*
 * Setting with no name, value or payload: toBytes and getDisplayValue both return null, so callers
 * must allow for null.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

public class EmptySetting extends SettingField {

	public EmptySetting(int value) {
		super(value, (byte) 5, null, null);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

	@Override
	public String getDisplayValue(Context context) {
		return null;
	}
}
