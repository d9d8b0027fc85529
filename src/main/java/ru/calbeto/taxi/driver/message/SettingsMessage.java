/*
 * Parses a settings packet into a hashtable of values keyed by setting number, and also keeps some
 * of the values in fields. Most tags are stored under a key of their own, often not equal to the
 * tag. Tags 7, 8 and 9 carry records that are parsed into a label table, a pricing-rule list and a
 * tariff-item list. Tag 36 edits one of those tariff items rather than storing a value. Unknown
 * tags go to the base class.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.TableMessage;
import ru.calbeto.taxi.driver.app.order.FixedTariffItem;
import ru.calbeto.taxi.driver.app.order.MeteredTariffItem;
import ru.calbeto.taxi.driver.app.order.PricingRule;
import ru.calbeto.taxi.driver.app.order.TariffItem;
import ru.calbeto.taxi.driver.app.order.TariffRule;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

public class SettingsMessage extends TableMessage {
	/**
	 * Single-bit masks for hasFlag; the byte masks cover bits 0 to 6 and the short masks bits 7 to
	 * 10, because 0x80 does not fit in a positive byte.
	 */
	public static byte FLAG_1 = 1;

	public static byte FLAG_2 = 2;

	public static byte FLAG_4 = 4;

	public static byte FLAG_8 = 8;

	public static byte FLAG_16 = 0x10;

	public static byte FLAG_32 = 0x20;

	public static byte FLAG_64 = 0x40;

	public static short FLAG_128 = 0x80;

	public static short FLAG_256 = 0x100;

	public static short FLAG_512 = 0x200;

	public static short FLAG_1024 = 0x400;

	public static byte MODE_1 = 1;

	public static byte MODE_2 = 2;

	public static byte MODE_4 = 4;

	public static byte MODE_DEFAULT = MODE_1;

	int priority;

	int retryCount;

	boolean autoAccept;

	int pollInterval;

	boolean vibration;

	public String title;

	public int radius;

	/**
	 * Label strings keyed by the code byte, widened to int; filled by parseLabels.
	 */
	Hashtable labelsByCode;

	/**
	 * PricingRule objects, one per tag-8 field, in the order they arrive.
	 */
	Vector rules;

	boolean silent;

	String comment;

	public boolean hasCash;

	public boolean hasCard;

	public boolean allowsPets;

	public int sortOrder;

	public byte shiftMode;

	public byte tariffType;

	int zoneId;

	int color;

	public boolean nonSmoking;

	public boolean wheelchair;

	/**
	 * Every key is a boxed Integer, and the value is boxed as the case stores it (Integer,
	 * Boolean, Long, Short, Byte, Double or String) or is a Hashtable or Vector, so readers must
	 * cast to that exact type.
	 */
	Hashtable settingsMap;

	/**
	 * Created with six null elements on the first parsed field, so its size is 6 from then on.
	 */
	public Vector extras;

	/**
	 * Tariff items from tag-9 fields, in the order they arrive; applyEntryFlag finds them by
	 * number.
	 */
	Vector options;

	long updatedAt;

	byte level;

	double ratio;

	String label;

	boolean enabled;

	boolean locked;

	boolean visible;

	int minCount;

	int maxCount;

	/**
	 * Unsigned code values from repeated tag-21 fields, kept out of the table until getTable is
	 * called.
	 */
	Vector codes;

	int distance;

	/**
	 * Each constant holds its own tag number; because they are final with constant initializers,
	 * they are compile-time constants and can be used as case labels.
	 */
	final byte TAG_0 = 0;

	final byte TAG_1 = 1;

	final byte TAG_4 = 4;

	final byte TAG_5 = 5;

	final byte TAG_6 = 6;

	final byte TAG_7 = 7;

	final byte TAG_8 = 8;

	final byte TAG_9 = 9;

	final byte TAG_10 = 10;

	final byte TAG_11 = 11;

	final byte TAG_12 = 12;

	final byte TAG_13 = 13;

	final byte TAG_14 = 14;

	final byte TAG_15 = 15;

	final byte TAG_16 = 16;

	final byte TAG_17 = 17;

	final byte TAG_18 = 18;

	final byte TAG_19 = 19;

	final byte TAG_20 = 20;

	final byte TAG_21 = 21;

	final byte TAG_22 = 22;

	final byte TAG_23 = 23;

	final byte TAG_24 = 24;

	final byte TAG_25 = 25;

	final byte TAG_26 = 26;

	final byte TAG_27 = 27;

	final byte TAG_28 = 28;

	final byte TAG_29 = 29;

	final byte TAG_30 = 30;

	final byte TAG_31 = 31;

	final byte TAG_32 = 32;

	final byte TAG_33 = 33;

	final byte TAG_34 = 34;

	final byte TAG_35 = 35;

	final byte TAG_36 = 36;

	final byte TAG_37 = 37;

	final byte TAG_38 = 38;

	final byte TAG_39 = 39;

	final byte TAG_40 = 40;

	final byte TAG_41 = 41;

	final byte TAG_42 = 42;

	final byte TAG_43 = 43;

	final byte TAG_44 = 44;

	final byte TAG_45 = 45;

	final byte TAG_46 = 46;

	final byte TAG_47 = 47;

	final byte TAG_48 = 48;

	final byte TAG_49 = 49;

	final byte TAG_50 = 50;

	final byte TAG_51 = 51;

	final byte TAG_52 = 52;

	final byte TAG_53 = 53;

	final byte TAG_54 = 54;

	final byte TAG_55 = 55;

	final int TAG_56 = 56;

	final int TAG_57 = 57;

	final int TAG_58 = 58;

	final int TAG_59 = 59;

	final int TAG_60 = 60;

	final int TAG_61 = 61;

	final int TAG_62 = 62;

	final int TAG_63 = 63;

	final int TAG_64 = 64;

	final int TAG_65 = 65;

	final int TAG_66 = 66;

	final int TAG_67 = 67;

	final int TAG_68 = 68;

	final int TAG_69 = 69;

	final int TAG_70 = 70;

	final int TAG_71 = 71;

	final int TAG_72 = 72;

	final int TAG_73 = 73;

	final int TAG_74 = 74;

	final int TAG_75 = 75;

	public SettingsMessage(byte[] data) throws PacketException {
		super(data);
	}

	/**
	 * True only if every bit of flag is set in flags; for example, flags 0x06 with flag 0x02 gives
	 * true, with flag 0x03 gives false, and flag 0 always gives true.
	 */
	public static final boolean hasFlag(final int flags, final int flag) {
		return ((flags & flag) == flag) ? true : false;
	}

	@Override
	protected void parseField(final int tag, final byte[] value) throws PacketException {
		// The table and the extras vector are created on the first field, so a packet with no
		// parsed fields leaves settingsMap null and getTable then returns null.
		if (settingsMap == null) {
			settingsMap = new Hashtable();
		}
		if (this.extras == null) {
			this.extras = new Vector();
			this.extras.setSize(6);
		}
		switch (tag) {
		// Tags 0 and 1 are stored under the negative keys -1 and -2, and tag 8 under -4.
		case TAG_0:
			this.priority = PacketCodec.readInt(value);
			this.settingsMap.put(-1, this.priority);
			break;
		case TAG_1:
			this.retryCount = PacketCodec.readInt(value);
			this.settingsMap.put(-2, this.retryCount);
			break;
		case TAG_4:
			// A byte flag counts as true only when it is exactly 1; 2 or -1 both read as false.
			this.autoAccept = (PacketCodec.readByte(value) != 1) ? false : true;
			this.settingsMap.put(2, this.autoAccept);
			break;
		case TAG_5:
			this.pollInterval = PacketCodec.readInt(value);
			this.settingsMap.put(3, this.pollInterval);
			break;
		case TAG_6:
			this.updatedAt = PacketCodec.readLong(value);
			this.settingsMap.put(4, this.updatedAt);
			break;
		case TAG_7:
			// parseLabels fills the shared labelsByCode table, and each tag-7 field stores that
			// same table object again under key 5.
			this.parseLabels(value);
			this.settingsMap.put(5, this.labelsByCode);
			break;
		case TAG_8:
			this.parseRules(value);
			this.settingsMap.put(-4, this.rules);
			break;
		case TAG_9:
			// Returns instead of breaking, which has the same effect because nothing follows the
			// switch.
			this.parseEntries(value);
			this.settingsMap.put(7, this.options);
			return;
		case TAG_10:
			this.vibration = (PacketCodec.readByte(value) != 1) ? false : true;
			this.settingsMap.put(8, this.vibration);
			break;
		case TAG_11:
			this.silent = (PacketCodec.readByte(value) != 1) ? false : true;
			this.settingsMap.put(9, this.silent);
			break;
		case TAG_12:
			this.comment = PacketCodec.readString(value);
			this.settingsMap.put(10, this.comment);
			break;
		case TAG_13:
			this.level = PacketCodec.readByte(value);
			this.settingsMap.put(11, this.level);
			break;
		case TAG_14:
			this.ratio = PacketCodec.readDouble(value);
			this.settingsMap.put(12, this.ratio);
			break;
		case TAG_15:
			this.label = PacketCodec.readString(value);
			this.settingsMap.put(13, this.label);
			break;
		case TAG_16:
			this.enabled = (PacketCodec.readByte(value) != 1) ? false : true;
			this.settingsMap.put(14, this.enabled);
			break;
		case TAG_17:
			this.locked = (PacketCodec.readByte(value) != 1) ? false : true;
			this.settingsMap.put(15, this.locked);
			break;
		case TAG_18:
			this.visible = (PacketCodec.readByte(value) != 1) ? false : true;
			this.settingsMap.put(16, this.visible);
			break;
		case TAG_19:
			// Masking with 0xff reads the byte as unsigned; for example, byte -1 becomes 255.
			this.minCount = PacketCodec.readByte(value) & 0xff;
			this.settingsMap.put(17, this.minCount);
			break;
		case TAG_20:
			this.maxCount = PacketCodec.readByte(value) & 0xff;
			this.settingsMap.put(18, this.maxCount);
			break;
		case TAG_21:
			// Repeated tag-21 fields add to codes instead of replacing it.
			if (this.codes == null) {
				this.codes = new Vector();
			}
			this.codes.addElement(UnsignedBytes.toUnsigned(PacketCodec.readByte(value)));
			break;
		case TAG_22:
			// The short is kept in an int field and cast back to short for the table, so the table
			// holds a Short; tags 26 and 27 work the same way.
			this.distance = PacketCodec.readShort(value);
			this.settingsMap.put(20, (short) this.distance);
			break;
		case TAG_23:
			this.sortOrder = PacketCodec.readInt(value);
			this.settingsMap.put(21, this.sortOrder);
			break;
		case TAG_24:
			this.shiftMode = PacketCodec.readByte(value);
			this.settingsMap.put(22, this.shiftMode);
			break;
		case TAG_25:
			this.tariffType = PacketCodec.readByte(value);
			this.settingsMap.put(23, this.tariffType);
			break;
		case TAG_26:
			this.zoneId = PacketCodec.readShort(value);
			this.settingsMap.put(24, (short) this.zoneId);
			break;
		case TAG_27:
			this.color = PacketCodec.readShort(value);
			this.settingsMap.put(25, (short) this.color);
			break;
		case TAG_28:
			// Tag 28 is kept only in the table, under key 27, while tag 29 uses key 26, so keys do
			// not follow tags at a fixed offset.
			this.settingsMap.put(27, (PacketCodec.readByte(value) != 1) ? false : true);
			break;
		case TAG_29:
			// Tags 29 to 33 use readBoolean instead of the equals-1 byte test used for the earlier
			// flags.
			this.hasCash = PacketCodec.readBoolean(value);
			this.settingsMap.put(26, this.hasCash);
			break;
		case TAG_30:
			this.hasCard = PacketCodec.readBoolean(value);
			this.settingsMap.put(28, this.hasCard);
			break;
		case TAG_31:
			this.allowsPets = PacketCodec.readBoolean(value);
			this.settingsMap.put(29, this.allowsPets);
			break;
		case TAG_32:
			this.nonSmoking = PacketCodec.readBoolean(value);
			this.settingsMap.put(30, this.nonSmoking);
			break;
		case TAG_33:
			this.wheelchair = PacketCodec.readBoolean(value);
			this.settingsMap.put(31, this.wheelchair);
			break;
		case TAG_34:
			// The title is kept only in the public field; no table entry is written for tag 34.
			this.title = PacketCodec.readString(value);
			break;
		case TAG_35:
			this.radius = PacketCodec.readInt(value);
			this.settingsMap.put(32, this.radius);
			break;
		case TAG_36:
			// Nothing is stored in the table for tag 36.
			this.applyEntryFlag(value);
			break;
		case TAG_37:
			this.settingsMap.put(34, PacketCodec.readShort(value));
			break;
		case TAG_38:
			this.settingsMap.put(35, PacketCodec.readShort(value));
			break;
		case TAG_39:
			this.settingsMap.put(36, PacketCodec.readShort(value));
			break;
		case TAG_40:
			this.settingsMap.put(37, PacketCodec.readShort(value));
			break;
		case TAG_41:
			this.settingsMap.put(38, PacketCodec.readShort(value));
			break;
		case TAG_42:
			this.settingsMap.put(39, PacketCodec.readShort(value));
			break;
		case TAG_43:
			this.settingsMap.put(40, PacketCodec.readString(value));
			break;
		case TAG_44:
			// The byte is widened to int with its sign, so the table holds an Integer, and a byte
			// of -1 stays -1.
			this.settingsMap.put(41, (int) PacketCodec.readByte(value));
			break;
		case TAG_45:
			this.settingsMap.put(42, PacketCodec.readInt(value));
			break;
		case TAG_46:
			this.settingsMap.put(43, PacketCodec.readInt(value));
			break;
		case TAG_47:
			this.settingsMap.put(44, PacketCodec.readInt(value));
			break;
		case TAG_48:
			this.settingsMap.put(45, PacketCodec.readInt(value));
			break;
		case TAG_49:
			this.settingsMap.put(46, PacketCodec.readInt(value));
			break;
		case TAG_50:
			this.settingsMap.put(47, PacketCodec.readInt(value));
			break;
		// Tags 51 to 55 go to keys 50, 51, 52, 48 and 49, and tags 57 to 60 go to keys 54, 56, 57
		// and 55.
		case TAG_51:
			this.settingsMap.put(50, PacketCodec.readInt(value));
			break;
		case TAG_52:
			this.settingsMap.put(51, PacketCodec.readInt(value));
			break;
		case TAG_53:
			this.settingsMap.put(52, PacketCodec.readInt(value));
			break;
		case TAG_54:
			this.settingsMap.put(48, PacketCodec.readInt(value));
			break;
		case TAG_55:
			this.settingsMap.put(49, PacketCodec.readInt(value));
			break;
		case TAG_56:
			this.settingsMap.put(53, PacketCodec.readDouble(value));
			break;
		case TAG_57:
			this.settingsMap.put(54, PacketCodec.readInt(value));
			break;
		case TAG_58:
			this.settingsMap.put(56, PacketCodec.readInt(value));
			break;
		case TAG_59:
			this.settingsMap.put(57, PacketCodec.readString(value));
			break;
		case TAG_60:
			this.settingsMap.put(55, PacketCodec.readInt(value));
			break;
		case TAG_61:
			this.settingsMap.put(58, PacketCodec.readString(value));
			break;
		case TAG_62:
			this.settingsMap.put(59, PacketCodec.readInt(value));
			break;
		case TAG_63:
			this.settingsMap.put(60, PacketCodec.readInt(value));
			break;
		case TAG_64:
			this.settingsMap.put(61, PacketCodec.readInt(value));
			break;
		case TAG_65:
			this.settingsMap.put(62, PacketCodec.readString(value));
			break;
		case TAG_66:
			this.settingsMap.put(63, PacketCodec.readDouble(value));
			break;
		case TAG_67:
			this.settingsMap.put(64, PacketCodec.readInt(value));
			break;
		case TAG_68:
			this.settingsMap.put(65, PacketCodec.readInt(value));
			break;
		case TAG_69:
			this.settingsMap.put(66, PacketCodec.readInt(value));
			break;
		case TAG_70:
			this.settingsMap.put(67, PacketCodec.readInt(value));
			break;
		case TAG_71:
			this.settingsMap.put(68, PacketCodec.readInt(value));
			break;
		case TAG_72:
			this.settingsMap.put(69, PacketCodec.readString(value));
			break;
		case TAG_73:
			this.settingsMap.put(70, PacketCodec.readInt(value));
			break;
		case TAG_74:
			this.settingsMap.put(71, PacketCodec.readBoolean(value));
			break;
		case TAG_75:
			this.settingsMap.put(72, PacketCodec.readBoolean(value));
			break;
		default:
			super.parseField(tag, value);
		}
	}

	@Override
	protected void validate(final byte[] data) throws PacketException {
		super.validate(data);
	}

	final void applyEntryFlag(final byte[] data) {
		// Does nothing when there are no tariff items yet or the type at offset 0 is not 36, so a
		// tag-36 field only has effect after its tag-9 item has been parsed. The item id is read
		// at offset 4 and the flag byte at offset 8.
		if (this.options == null || this.options.size() <= 0 || BinaryReader.readTypeAt(data, 0) != 36) {
			return;
		}
		final int id = BinaryReader.readIntAt(data, 4);
		final Enumeration options = this.options.elements();
		while (options.hasMoreElements()) {
			final TariffItem item = (TariffItem) options.nextElement();
			// Every item with a matching number is updated, not just the first one; enabled
			// becomes true only for byte 1.
			if (item.number == id) {
				item.enabled = (BinaryReader.readByteAt(data, 8) == 1);
			}
		}
	}

	final void parseEntries(final byte[] data) throws PacketException {
		// The list is created before the type check, so a record of another type still leaves
		// options empty but not null.
		if (this.options == null) {
			this.options = new Vector();
		}
		if (BinaryReader.readTypeAt(data, 0) != 9) {
			return;
		}
		// Common layout: the item number is at offset 4 and the kind at offset 8; the fixed part
		// that follows depends on the kind, and the name fills the rest of the value.
		final int value = BinaryReader.readIntAt(data, 4);
		final byte kind = BinaryReader.readByteAt(data, 8);
		final boolean flag = true;
		switch (kind) {
		case 0:
			// Kind 0: a double at offset 9 and the name from offset 17 to the end; for example, a
			// 25-byte value leaves 8 bytes for the name.
			final double fixed = BinaryReader.readDoubleAt(data, 9);
			final String fixedName = BinaryReader.readStringAt(data, 17, data.length - 17, flag);
			this.options.addElement(new FixedTariffItem(value, fixedName, fixed, false));
			break;
		case 1:
		case 2:
			// Kinds 1 and 2: an enabled byte at offset 9, six doubles at offsets 10, 18, 26, 34,
			// 42 and 50, and the name from offset 58.
			final boolean itemEnabled = BinaryReader.readByteAt(data, 9) == 1;
			final double arrival = BinaryReader.readDoubleAt(data, 10);
			final double areaPrice = BinaryReader.readDoubleAt(data, 18);
			final double intercityPrice = BinaryReader.readDoubleAt(data, 26);
			final double outsideCityPrice = BinaryReader.readDoubleAt(data, 34);
			final double waitingPrice = BinaryReader.readDoubleAt(data, 42);
			final double freeWaitingMinutes = BinaryReader.readDoubleAt(data, 50);
			final String meteredName = BinaryReader.readStringAt(data, 58, data.length - 58, flag);
			this.options.addElement(new MeteredTariffItem(value, meteredName, kind, itemEnabled, arrival, areaPrice, intercityPrice, outsideCityPrice, waitingPrice, freeWaitingMinutes, false));
			break;
		case 3:
		case 4:
			// Kinds 3 and 4: a mode byte at offset 9, a dependence byte at offset 10, a double at
			// offset 11 and the text from offset 19.
			final boolean itemMode = BinaryReader.readByteAt(data, 9) == 1;
			final byte dependence = BinaryReader.readByteAt(data, 10);
			final double ruleCost = BinaryReader.readDoubleAt(data, 11);
			final String itemText = BinaryReader.readStringAt(data, 19, data.length - 19, flag);
			this.options.addElement(new TariffRule(value, itemText, kind, dependence, ruleCost, itemMode));
			break;
		default:
			// Any other kind throws a PacketException, which passes out through parseField.
			throw new PacketException("Не поддреживаемый тип наценки, которую возможно добавить с терминала: " + (int) kind);
		}
	}

	final void parseRules(final byte[] data) {
		if (this.rules == null) {
			this.rules = new Vector();
		}
		if (BinaryReader.readTypeAt(data, 0) != 8) {
			return;
		}
		// Reads single bytes at offsets 4 to 7; rounding and proportional are true only for byte
		// 1, while mode and ratio are kept as raw bytes.
		final byte mode = BinaryReader.readByteAt(data, 4);
		final boolean rounding = BinaryReader.readByteAt(data, 5) == 1;
		final boolean proportional = (BinaryReader.readByteAt(data, 6) != 1) ? false : true;
		final byte ratio = BinaryReader.readByteAt(data, 7);
		this.rules.addElement(new PricingRule(mode, rounding, proportional, ratio));
	}

	final void parseLabels(final byte[] data) {
		if (this.labelsByCode == null) {
			this.labelsByCode = new Hashtable();
		}
		if (BinaryReader.readTypeAt(data, 0) != 7) {
			return;
		}
		// The code byte is widened with its sign, so 0x80 becomes key -128, and a repeated code
		// replaces the earlier label. The label text starts at offset 5.
		final byte code = BinaryReader.readByteAt(data, 4);
		final String label = PacketCodec.readStringAt(data, 5);
		this.labelsByCode.put((int) code, label);
	}

	@Override
	public Hashtable getTable() {
		// Codes are put under key 19 only here, and each call puts the same vector again; when
		// codes is set, settingsMap is not null, because codes is only filled inside parseField
		// after the map has been created.
		if (this.codes != null) {
			this.settingsMap.put(19, this.codes);
		}
		return this.settingsMap;
	}
}
