/*
 * Boolean setting that encodes its value as a one-byte field and displays it as one of two
 * localized strings from the resource store.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.cache.ResourceStore;

public class BooleanSetting extends SettingField {

	public BooleanSetting(int id, String name, boolean value) {
		super(id, (byte) 4, name, Boolean.valueOf(value));
	}

	@Override
	public byte[] toBytes() {
		// The value must be a Boolean: true encodes as byte 1 and false as 0, under field id 5.
		return PacketCodec.encodeFieldByte(5, ((Boolean) value).booleanValue() ? (byte) 1 : 0);
	}

	@Override
	public String getDisplayValue(Context context) {
		return ((Boolean) value).booleanValue() ? 
				ResourceStore.getString(context, (short) 190) : 
				ResourceStore.getString(context, (short) 191);
	}
}
