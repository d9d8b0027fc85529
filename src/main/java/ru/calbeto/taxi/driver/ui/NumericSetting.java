/*
 * Setting for a number: it encodes an int under field 0 when dataType is 0 and a double's bit
 * pattern under field 1 when dataType is 1. The value may be a String to parse, an Integer or
 * Double, or empty.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class NumericSetting extends SettingField {

	public NumericSetting(int id, byte dataType, String name, Object initialValue) {
		super(id, dataType, name, initialValue);
	}

	@Override
	public byte[] toBytes() {
		byte [] bytes = null;
		// A null value or an empty string encodes as zero of the matching type; any other dataType
		// leaves bytes null.
		if (value == null || (value instanceof String) && FormatUtils.isEmpty((String)value)) {
			if (dataType == 0) {
				bytes = PacketCodec.encodeFieldInt(0, 0);
			}
			else if (dataType == 1) {
				bytes = PacketCodec.encodeFieldLong(1, Double.doubleToLongBits(0D));
			}
		}
		else if (value instanceof String) {
			if (dataType == 0) {
				int intValue;
				try {
					intValue = Integer.parseInt((String)value);
				}
				catch (NumberFormatException e) {
					intValue = 0;
				}
				bytes = PacketCodec.encodeFieldInt(0, intValue);
			}
			else if (dataType == 1)	{
				double doubleValue;
				try {
					doubleValue = Double.parseDouble((String)value);
				}
				catch (NumberFormatException e2) {
					doubleValue = 0D;
				}
				bytes = PacketCodec.encodeFieldLong(1, Double.doubleToLongBits(doubleValue));
			}
		}
		else {
			if (dataType == 0) {
				bytes = PacketCodec.encodeFieldInt(0, (Integer) value);
			}
			else if (dataType == 1) {
				bytes = PacketCodec.encodeFieldLong(1, Double.doubleToLongBits((Double)value));
			}
		}
		
		return bytes;
	}
	
	@Override
	public String getDisplayValue(Context context) {
		return value == null ? "" : value.toString();
	}
}
