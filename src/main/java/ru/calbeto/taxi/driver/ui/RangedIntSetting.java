/*
 * Integer setting whose value is clamped to [min, max] when encoded.
 */
package ru.calbeto.taxi.driver.ui;

import ru.calbeto.net.packet.PacketCodec;

public class RangedIntSetting extends NumericSetting {

	public int max;
	public int min;
	
	public RangedIntSetting(int id, String name, Object initialvalue, int min, int max) {
		super(id, (byte) 7, name, initialvalue);
		this.min = min;
		this.max = max;
	}
	
	@Override
	public byte[] toBytes() {
		// The value must be an Integer; e.g. with min 1 and max 10, 15 is sent as 10 and -2 as 1.
		int intValue = ((Integer)value).intValue();
		if (intValue < min) {
			intValue = min;
		}
		else if (intValue > max) {
			intValue = max;
		}
		return PacketCodec.encodeFieldInt(0, intValue);
	}
}
