/*
 * Base for server-sent list rows: fromBytes reads a type code to pick the subclass, and the
 * constructor splits the rest of the packet into field blocks, each handed to the subclass's
 * parseField.
 */
package ru.calbeto.taxi.driver.ui;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.Logger;

public abstract class PacketRow implements ListRow {
	
	/**
	 * The int at offset 4 picks the row: 1 is TextRow, 2 is ScoreRow, and any other code is
	 * UnknownRow.
	 */
	public static ListRow fromBytes(byte[] data) {
		int rowType = BinaryReader.readInt(data, 4);
		switch (rowType) {
		case 1:
			return new TextRow(data);
		case 2:
			return new ScoreRow(data);
		}
		return new UnknownRow(data);
	}
	
	/**
	 * parseField runs inside this constructor, before subclass field initializers, so a parsed
	 * subclass field given an initializer would be overwritten after parsing.
	 */
	public PacketRow(byte[] data) {
		BinaryReader.readInt(data, 4);
		int size = 8;
		byte[] block = PacketCodec.extractBlock(data, size);
		
		// walk the field blocks that follow the 8-byte header
		while (block != null && size < data.length) {
			parseField(BinaryReader.readFieldId(block, 0), block);
			// Each block's length moves the offset forward; the loop ends when no block is
			// extracted or the offset reaches the end of the data.
			size += block.length;
			block = PacketCodec.extractBlock(data, size);
		}
	}
	
	/**
	 * Default for unrecognised field ids: logs the id and class and otherwise ignores the field.
	 */
	protected void parseField(int id, byte[] data) {
		Logger.logInfo("Данный тип пакета не поддерживается: "+id+"/"+getClass().getName());
	}
}
