/*
 * Setting holding a double, encoded as its IEEE bit pattern in a long field with id 3.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class DoubleSetting extends SettingField {

	int precision;
	
	public DoubleSetting(int id, byte dataType, String name, int precision, Double value) {
		super(id, dataType, name, value);
		this.precision = precision;
		
	}

	@Override
	public byte[] toBytes() {
		// A null value or an empty string encodes as 0.0 instead of being parsed.
		if (value == null || (value instanceof String) && FormatUtils.isEmpty((String)value)) {
			return PacketCodec.encodeFieldLong(3, Double.doubleToLongBits(0.0D));
		}
		
		double doubleValue;
		if (value instanceof Double) {
			doubleValue = ((Double)value).doubleValue();
		}
		else {
			String stringValue = (String) value;
			// A String is parsed up to three times: as given, then with dots turned into commas,
			// then with commas turned into dots; e.g. "3,5" fails the first two tries and gives
			// 3.5 on the third.
			try {
				doubleValue = Double.parseDouble(stringValue);
			}
			catch (NumberFormatException e) {
				try {
					doubleValue = Double.parseDouble(stringValue.replace(".", ","));
				}
				catch (NumberFormatException e2) {
					doubleValue = Double.parseDouble(stringValue.replace(",", "."));
				}
			}
		}
		return PacketCodec.encodeFieldLong(3, Double.doubleToLongBits(doubleValue));
	}
	
	@Override
	public String getDisplayValue(Context context) {
		return value == null ? "" : value.toString();
	}
}
