/*
 * String setting sent as string field 2 and displayed as it is stored.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import ru.calbeto.net.packet.PacketCodec;

public class TextSetting extends SettingField {

	public int maxLength;

	public TextSetting(int id, byte dataType, String name, int maxLength, Object initialValue) {
		super(id, dataType, name, initialValue);
		this.maxLength = maxLength;
	}

	@Override
	public byte[] toBytes() {
		// The value must be a String or null because it is cast before encoding.
		return PacketCodec.encodeFieldString(2, (String) value);
	}
	
	@Override
	public String getDisplayValue(Context context) {
		return (String) value;
	}
}
