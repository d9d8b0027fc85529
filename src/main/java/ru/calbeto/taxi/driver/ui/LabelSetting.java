/*
 * Named setting with no value: toBytes and getDisplayValue return null, so it carries only its id
 * and name.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

public class LabelSetting extends SettingField {

	public LabelSetting(int value, String name) {
		super(value, (byte) 6, name, null);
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
