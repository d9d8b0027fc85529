/*
 * Parses a state packet of type 64 tag by tag into public fields. Tags 5, 12, 13 and 21 create
 * display items through addItem, which keeps views (ListItem form) and viewData (parsed record) as
 * parallel vectors. Tag 23 edits items already added, and tag 17 clears their extra values. Fields
 * are handled in arrival order inside the Packet constructor, so an update or clear only reaches
 * items earlier in the same packet. Collections stay null until their first field arrives.
 */
package ru.calbeto.net.packet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.taxi.driver.ui.CheckableItem;
import ru.calbeto.taxi.driver.ui.DialogItem;
import ru.calbeto.taxi.driver.ui.IndexedRecordEntry;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OptionItem;
import ru.calbeto.taxi.driver.ui.PacketRow;
import ru.calbeto.taxi.driver.ui.RecordEntry;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

/*
* Пакет с состоянием, разбираемый по полям
*/
public class StatePacket extends ParsedPacket {

	public int revision;
	public String label;
	public Vector views;
	public Vector viewData;
	public String message;
    public short mode;
	public byte priority;
	public short level;
	public boolean ready;
	public int sequence;
	public int limit;
	public int count;
	public Vector ids;
	public Vector codes;
	public int interval;
	public Hashtable dictionary;
	public boolean enabled;
	public boolean active;
	public boolean reset;
	public int retries = 0;
	public Vector entries;
	Vector rawData;
	byte kind;

    final byte startTag = 1;
	final byte endTag = 2;

	/**
	 * Set by setActive during parsing and read by applyUpdate. Its initializer runs after the
	 * Packet constructor has parsed, so it is false again once construction ends.
	 */
	boolean paused = false;

	protected void parseField(int num, byte[] data) throws PacketException {
		switch (num) {
			case 0 :
				ready = PacketCodec.readBoolean(data);
				break;
			case 1 :
				message = PacketCodec.readString(data);
				break;
			case 2 : {
				if (ids == null)
					ids = new Vector();
				// Every byte after the 4-byte tag and length header, up to the block end, is
				// stored unsigned, so 0xFF becomes 255. Repeated tag 2 or 3 fields accumulate.
				int i = 4;
				while (i < data.length) {
					ids.addElement(UnsignedBytes.toUnsigned(data[i]));
					i++;
				}
				break;
			}
			case 3 : {
				if (codes == null)
					codes = new Vector();
				int i = 4;
				while (i < data.length) {
					codes.addElement(UnsignedBytes.toUnsigned(data[i]));
					i++;
				}
				break;
			}
			case 4 : {
				if (dictionary == null)
					dictionary = new Hashtable();
				// The declared length counts the key byte at offset 4, so a declared length of 6
				// gives a 5-byte string at 5..9. A repeated key replaces the earlier value.
				int length = BinaryReader.readShort(data, 2) - 1;
				checkRange(data, 5, length);
				int i = UnsignedBytes.toUnsigned(BinaryReader.readByte(data, 4));
				byte d[] = new byte[length];
				System.arraycopy(data, 5, d, 0, d.length);
				String value = BinaryReader.readString(d, true);
				dictionary.put(Integer.valueOf(i), value);
				break;
			}
			case 5 : {
				addItem(RecordEntry.parse(data), true);
				break;
			}
			case 6 :
				// Tags 6 and 24 both set count, as a short and as an int, so the later field wins.
				count = PacketCodec.readShort(data);
				break;
			case 7 :
				label = PacketCodec.readString(data);
				break;
            case 8:
				limit = PacketCodec.readShort(data);
				break;
			case 9 :
				kind = (byte) PacketCodec.readInt(data);
				break;
			case 10 : {
				// Copies exactly the declared number of value bytes from offset 4, after
				// checkRange confirms they lie inside the block.
				int length = BinaryReader.readShort(data, 2);
				checkRange(data, 4, length);
				addRawBytes(data, 4, length + 4);
				break;
			}
			case 11 :
				revision = PacketCodec.readByte(data);
				break;
			case 12 : {
				// Items from tags 12, 13 and 21 are always appended, never placed by priority.
				addItem(new IndexedRecordEntry(BinaryReader.readShort(data, 4), BinaryReader.readInt(data, 6)), false);
				break;
			}
			case 13 : {
				// The offsets treat the short at 6 as the length of the string there. With length
				// 5 the string ends at byte 12, the byte sits at 13, the int at 14 and the second
				// string starts at 18.
				addItem(new DialogItem(BinaryReader.readShort(data, 4), PacketCodec.readStringAt(data, 6),
						BinaryReader.readByte(data, BinaryReader.readShort(data, 6) + 8), BinaryReader.readInt(data, BinaryReader.readShort(data, 6) + 9),
						PacketCodec.readStringAt(data, BinaryReader.readShort(data, 6) + 13)), false);
				break;
			}
			case 14 :
				mode = (short) PacketCodec.readShort(data);
				break;
			case 15 :
				interval = PacketCodec.readInt(data);
				break;
			case 16 :
				reset = PacketCodec.readBoolean(data);
				break;
			case 17 :
				active = PacketCodec.readBoolean(data);
				// Only true calls setActive, which zeroes the extra of every view added so far.
				if (active)
					setActive(active);
				break;
			case 18 :
				priority = PacketCodec.readByte(data);
				break;
			case 19 :
				level = (short) PacketCodec.readShort(data);
				break;
			case 20 :
				sequence = PacketCodec.readInt(data);
				break;
			case 21 : {
				String key = PacketCodec.readStringAt(data, 4);
				// With K the short at offset 4, the flag is at K+10 and the value string at K+11,
				// so K=3 gives 13 and 14. Only a flag of exactly 1 counts as checked.
				boolean checked = BinaryReader.readByte(data, BinaryReader.readShort(data, 4) + 10) != 1 ? false : true;
				String value = PacketCodec.readStringAt(data, BinaryReader.readShort(data, 4) + 10 + 1);
				addItem(new CheckableItem(key, value, checked), false);
				break;
			}
			case 22 :
				enabled = PacketCodec.readBoolean(data);
				break;
			case 23 :
				applyUpdate(data);
				break;
			case 24 :
				count = PacketCodec.readInt(data);
				break;

			case 25 : {
				if (entries == null)
					entries = new Vector();
				entries.add(PacketRow.fromBytes(data));
				break;
			}
			default :
				super.parseField(num, data);
				break;
		}
	}

	private static void checkRange(byte[] data, int offset, int length) throws PacketException {
		// Comparing offset with data.length - length avoids overflowing offset + length. With 10
		// bytes, offset 5 and length 6, the check throws.
		if (length < 0 || offset < 0 || offset > data.length - length)
			throw new PacketException("Неверная длина поля");
	}

	void addItem(RecordEntry item, boolean ordered) {
		if (views == null)
			views = new Vector();
		if (viewData == null)
			viewData = new Vector();
		// An ordered item goes before the first view whose position is at least its priority. With
		// positions 1, 3, 5, priority 4 inserts at index 2, and priority 3 lands before the
		// existing 3. Priority 0, or no high enough position, appends.
		if (ordered && item.priority != 0) {
			for (int i = 0; i < views.size(); i++) {
				ListItem x = (ListItem) views.elementAt(i);
				if (x.getPosition() >= item.priority) {
					views.insertElementAt(item.toEntry(), i);
					viewData.insertElementAt(item, i);
					return;
				}
			}
		}
		views.addElement(item.toEntry());
		viewData.addElement(item);
	}

	void setActive(boolean value) {
		paused = value;
		if (value) {
			if (views != null) {
				Enumeration e = views.elements();
				while (e.hasMoreElements()) {
					ListItem item = (ListItem) e.nextElement();
					item.setExtra(0);
				}
			}
		}
	}

	/**
	 * start is inclusive and end exclusive.
	 */
	void addRawBytes(byte[] data, int start, int end) {
		if (rawData == null)
			rawData = new Vector();
		int i = start;
		while (i < end) {
			rawData.addElement(new Byte(BinaryReader.readByte(data, i)));
			i++;
		}
	}

	/**
	 * Applies an update to the first view item matched by name or key.
	 */
	final void applyUpdate(byte[] data) {
		// With K the short at offset 4, the type byte is at K+6 and values start at K+7. K=4 puts
		// the amount at 11 and the rate at 19.
		String key = PacketCodec.readStringAt(data, 4);
		byte updateType = BinaryReader.readByte(data, BinaryReader.readShort(data, 4) + 6);
		int off = BinaryReader.readShort(data, 4) + 6 + 1;
		// An update before any item has no view to apply to.
		if (!FormatUtils.isEmpty(key) && views != null) {
			Enumeration e = views.elements();
			while (e.hasMoreElements()) {
				ListItem item = (ListItem) e.nextElement();
				// Since && binds tighter than ||, a key match alone suffices, and names are
				// compared only for OptionItem. Case is ignored.
				if (item instanceof OptionItem && key.equalsIgnoreCase(((OptionItem)item).getName()) || key.equalsIgnoreCase(item.getKey())) {
					// Only the first match is touched. Type 1 sets amount and rate, type 2 sets
					// extra unless paused, and other types change nothing.
					switch (updateType) {
						case 1 :
							item.setAmount(BinaryReader.readDouble(data, off));
							item.setRate(BinaryReader.readDouble(data, off + 8));
							break;
						case 2 :
							if (!paused) {
								item.setExtra(BinaryReader.readByte(data, off));
							}
							break;
					}
					break;
				}
			}
		}
	}

	public StatePacket(byte[] data) throws PacketException {
		super(data);
		type = 64;
	}
}
