/*
 * Holds one list record decoded from a byte packet and turns it into a ListItem for display. parse
 * reads the fields in a fixed order from a byte array, and toEntry builds the item, choosing its
 * constructor by whether an address is present.
 */
package ru.calbeto.taxi.driver.ui;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class RecordEntry
{
	public String title;    
	public String subtitle;    
	public String address;
	
	public int priority;
	public int mode;

	public int state;

	public byte flags;
	
	public int score;
	
	public RecordEntry(String title, String subtitle, int priority, byte flags, int mode, int state, String address, int score)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.mode = mode;
		this.state = state;
		this.address = address;
		this.priority = priority;
		this.flags = flags;
		this.score = score;
	}
	
	public RecordEntry(String title, String subtitle, int priority, int mode, int state, String address, int score)
	{
		this(title, subtitle, priority, (byte)0, mode, state, address, score);
	}
	
	/**
	 * Starts decoding 4 bytes into the array; the leading bytes are not read here.
	 */
	public static final RecordEntry parse(byte[] params)
	{
		return parse(params, 4);
	}
	
	public static final RecordEntry parse(byte[] params, int offset)
	{
		String title = PacketCodec.readStringAt(params, offset);
		
		// Each string is preceded by a 2-byte length, so the offset skips that length plus 2; e.g.
		// a length of 5 at offset 4 puts priority at offset 11.
		offset += BinaryReader.readShort(params, offset) + 2;

		int priority = BinaryReader.readInt(params, offset);
		offset += 4;

		int mode = BinaryReader.readInt(params, offset);
		offset += 4;

		int state = BinaryReader.readInt(params, offset);
		offset += 4;

		String subtitle = PacketCodec.readStringAt(params, offset);
		offset += BinaryReader.readShort(params, offset) + 2;

		String address = PacketCodec.readStringAt(params, offset);
		offset += BinaryReader.readShort(params, offset) + 2;
		
		int score = 0;

		// The trailing score is optional: when fewer than 4 bytes remain it stays 0 instead of
		// reading past the end.
		if(offset + 4 <= params.length)
		{
			score = BinaryReader.readInt(params, offset);
		}

		// flags is not in the packet; this constructor sets it to 0.
		return new RecordEntry(title, subtitle, priority, 
				mode, state, address, score);
	}		
	
	public ListItem toEntry()
	{
		ListItem entry;
		
		// A non-empty address selects the four-argument ListItem; otherwise only title, subtitle
		// and mode are passed.
		if(!FormatUtils.isEmpty(address))
			entry = new ListItem(title, address, subtitle, mode);
		else
			entry = new ListItem(title, subtitle, mode);
		
		entry.setSortOrder(score);
		return entry;
	}
	
	public final void setPriority(int priority)
	{
		this.priority = priority;
	}
}
