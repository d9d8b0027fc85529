/*
 * Feeds PacketFactory.parsePacket frames built with Frames and checks the typed packet it returns.
 * Type 17 gives an EntryListPacket of Records with a table header, type 15 an ItemListMessage of
 * ResourceHeaders, and type 64 a StatePacket. Malformed bytes give a PacketException carrying a
 * numeric code.
 */
package ru.calbeto.net.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static ru.calbeto.net.packet.Frames.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.ResourceHeader;

@RunWith(RobolectricTestRunner.class)
public class PacketFactoryTest {

	final PacketFactory factory = new PacketFactory(null);

	@Test
	public void tablesFrameGivesRowsAndTableHeader() throws Exception {
		// Field 1 is one record: u16 id, length-prefixed name, byte kind, u32 number, u32 count,
		// then text and description. Field 2 is a u16 session code, a u32 total and the message.
		EntryListPacket p = (EntryListPacket) factory.parsePacket(frame(17,
				field(1, s(12), pstr("Центр"), b(2), i(100000), i(7), pstr("text"), pstr("desc")),
				field(2, s(76), i(0x12345678), pstr("Районы"))));

		Record r = (Record) p.entries.elementAt(0);
		assertEquals(12, r.id);
		assertEquals("Центр", r.name);
		assertEquals(2, r.kind);
		assertEquals(100000, r.number);
		assertEquals(7, r.count);
		assertEquals("text", r.text);
		assertEquals("desc", r.description);
		assertEquals(76, p.sessionCode);
		assertEquals(0x12345678, p.total);
		assertEquals("Районы", p.message);
	}

	@Test
	public void resourcesFrameGivesTypedItemsWithPayload() throws Exception {
		ItemListMessage p = (ItemListMessage) factory.parsePacket(frame(15,
				field(0, b(1), b(3), s(20007), i(5)),
				field(0, b(1), b(0), s(51), str("Привет"))));

		ResourceHeader first = (ResourceHeader) p.getItems().elementAt(0);
		assertEquals(1, first.type);
		assertEquals(3, first.flags);
		assertEquals(20007, first.id);
		assertArrayEquals(i(5), first.payload);
		ResourceHeader second = (ResourceHeader) p.getItems().elementAt(1);
		assertEquals(51, second.id);
		assertEquals("Привет", new String(second.payload, "UTF-8"));
	}

	@Test
	public void stateUpdateBeforeAnyItemLeavesTheRestParsed() throws Exception {
		StatePacket p = (StatePacket) factory.parsePacket(frame(64,
				field(23, pstr("tariff"), b(2), b(1)), field(1, str("Готово"))));

		assertEquals("Готово", p.message);
	}

	@Test
	public void badFramesAreRefusedWithTheirCode() {
		byte[] ok = frame(70, field(0, b(0)));
		byte[] badMarker = ok.clone();
		badMarker[0] = 0x21;
		byte[] badLength = join(ok, b(0));
		// Four bytes are fewer than the five-byte header and give 231; 0x21 in place of '*' gives
		// 233; one byte past the declared length of 10 gives 232.
		assertRefused(new byte[] { '*', 4, 0, 70 }, 231);
		assertRefused(badMarker, 233);
		assertRefused(badLength, 232);
	}

	private void assertRefused(byte[] data, int code) {
		try {
			factory.parsePacket(data);
			fail("accepted " + data.length + " bytes");
		} catch (PacketException e) {
			assertEquals(code, e.code);
		}
	}
}
