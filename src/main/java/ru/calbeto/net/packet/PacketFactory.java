/*
 * Turns one received byte array into a typed Packet. parsePacket checks the framing and the
 * declared length and extracts the type code. It then hands off to createPacket, which maps the
 * type code to a packet class whose constructor receives the whole array. Type 32 goes further
 * through createExtendedPacket, which chooses a payload class by a subtype number inside the data.
 * Unsupported types give null, which PacketProcessor skips as "packet is null".
 */
package ru.calbeto.net.packet;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.message.BasePayload;
import ru.calbeto.taxi.driver.message.BookingPayload;
import ru.calbeto.taxi.driver.message.ChatPayload;
import ru.calbeto.taxi.driver.message.DriverPayload;
import ru.calbeto.taxi.driver.message.FieldValuePayload;
import ru.calbeto.taxi.driver.message.InfoMessage;
import ru.calbeto.taxi.driver.message.ItemInfoPacket;
import ru.calbeto.taxi.driver.message.ItemListPacket;
import ru.calbeto.taxi.driver.message.OrderListPayload;
import ru.calbeto.taxi.driver.message.PacketType25;
import ru.calbeto.taxi.driver.message.PacketType41;
import ru.calbeto.taxi.driver.message.PacketType51;
import ru.calbeto.taxi.driver.message.PacketType80;
import ru.calbeto.taxi.driver.message.ResultMessage;
import ru.calbeto.taxi.driver.message.RoutePayload;
import ru.calbeto.taxi.driver.message.SettingsMessage;
import ru.calbeto.taxi.driver.message.StatusMessage;
import ru.calbeto.taxi.driver.message.StatusPayload;
import ru.calbeto.taxi.driver.message.TextPayload;
import ru.calbeto.taxi.driver.message.TrackPayload;
import ru.calbeto.taxi.driver.message.ZoneInfoPacket;
import ru.calbeto.taxi.driver.message.ZoneListPacket;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * Фабрика для создания объектов Packet на основе входных байтов
 */
public class PacketFactory {

	/**
	 * Used only to report unsupported types, and only in debug mode.
	 */
	MessageListener logger;

	public PacketFactory(MessageListener logger) {
		super();
		this.logger = logger;
	}

	public final Packet parsePacket(byte[] data) throws PacketException {
		
		if (data.length < 5) {
			throw new PacketException(231, -1); // wrong packet size
		}
		
		// A '*' frame has a 2-byte length at 1 and the type at 3; a '+' frame has a 4-byte length
		// at 1 and the type at 5.
		if (data[0] != '*' && data[0] != '+') {
			throw new PacketException(233, -1); // wrong first byte
		}
		
		int length = (data[0] == '*') ? BinaryReader.readShort(data, 1) : BinaryReader.readInt(data, 1);
		// The declared length must equal the array size, so each call must get exactly one
		// complete packet.
		if (length != data.length) {
			throw new PacketException(232, -1); // incorrect packet length
		}
		
		int type = (data[0] == '*') ? BinaryReader.readShort(data, 3) : BinaryReader.readShort(data, 5);
		
		try {
			
			// May return null for an unsupported type; the debug log then prints "null".
			Packet packet = createPacket(type, data);
			
			if (AppConfig.isDebug()) {
				Logger.logDebug(String.format("\u0421\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043b\u0438 \u043f\u0430\u043a\u0435\u0442: %s", packet != null ? packet.describe() : "null"));
			}
			
			return packet;
			
		} catch (Exception e) {
			// Any failure while building the packet, including a PacketException from a
			// constructor, is rethrown as a new PacketException that keeps only the message.
			e.printStackTrace();
			throw new PacketException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0440\u0430\u0437\u0431\u043e\u0440\u0435 \u043f\u0430\u043a\u0435\u0442\u0430 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430: " + e.getMessage());
		}
	}
	
	protected Packet createPacket(int type, byte[] data) throws PacketException {

		Packet packet;
		
		switch (type) {
			case 20:
				packet = new ExtendedStatePacket(data); break;
			// These types become UnknownPacket, which keeps only the type code and never reads the
			// data.
			case 4095:
			case 4:
			case 75:
				packet = new UnknownPacket(type); break;
			case 66:
				packet = new MultiValuePacket(data); break;
			case 64:
				packet = new StatePacket(data); break;
			case 2:
				packet = new CountMessage(data); break;

			case 3:
				packet = new TimePacket(data); break;
			case 1:
				packet = new SettingsMessage(data); break;
			case 6:
				packet = new ViewInfoMessage(data); break;
			case 19:
				packet = new FormPage(data); break;
			case 13:
				packet = new InfoMessage(data); break;
			case 18:
				packet = new PairPacket(data); break;

			case 44:
				packet = new ItemListPacket(data); break;
			case 42:
				packet = new ItemInfoPacket(data); break;
			case 36:
				packet = new ZoneInfoPacket(data); break;
			case 83:
				packet = new ZoneListPacket(data); break;
			
			case 41:
				packet = new PacketType41(data); break;
			case 60:
				packet = new ListPacket(data); break;
			case 15:
				packet = new ItemListMessage(data); break;
			case 17:
				packet = new EntryListPacket(data); break;
			
			case 73:
				packet = new StatusMessage(data); break;
			case 70:
				packet = new ResultMessage(data); break;
			case 76:
				packet = new TextPayload(data); break;
			case 78:
				packet = new FilePacket(data); break;
			case 79:
				packet = new FragmentPacket(data); break;

			case 80:
				packet = new PacketType80(data); break;
			case 51:
				packet = new PacketType51(data); break;
			case 25:
				packet = new PacketType25(data); break;
			case 28:
				packet = new OrderListPayload(data); break;
			case 30:
				packet = new StatusPayload(data);
				break;

			case 32:
				packet = createExtendedPacket(type, data); break;

			// An unsupported type is always logged through Logger; the listener hears of it only
			// in debug mode.
			default:
				if (AppConfig.isDebug()) {
					logger.onError("\u041d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u0439 \u0442\u0438\u043f \u043f\u0430\u043a\u0435\u0442\u0430: " + type);
				}
				Logger.logError("\u041d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u0439 \u0442\u0438\u043f \u043f\u0430\u043a\u0435\u0442\u0430: " + type);
				packet = null;
				break;
		}

		return packet;
	}
	
	protected Packet createExtendedPacket(int type, byte[] data) throws PacketException {

		// pos is the header size: 5 for '*' (marker, 2-byte length, 2-byte type) or 7 for '+'. The
		// subtype int is read at pos + 9, which skips a 5-byte first field (the size
		// encodeFieldByte makes) and the 4-byte header of the next field. In a '*' packet this
		// puts it at 14..17.
		int pos = (data[0] == '*') ? 5 : 7;

		BasePayload packet;
		
		// подтип пакета лежит после заголовка и первого поля
		switch (BinaryReader.readInt(data, pos + 5 + 4)) {
			case 23: packet = new DriverPayload(data); break;
			case 18: packet = new RoutePayload(data); break;
			case 17: packet = new BookingPayload(data); break;
			case 6: packet = new TrackPayload(data); break;
			case 22: packet = new ChatPayload(data); break;
			case 20: packet = new FieldValuePayload(data); break;
			// An unlisted subtype still gives a generic BasePayload, never null.
			default: packet = new BasePayload(data); break;
		}
		
		return packet;
	}
}
