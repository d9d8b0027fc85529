/*
 * Builds raw frames with the Frames helpers and checks what PacketFactory.parsePacket turns them
 * into. The frame type and, for type 32, the subtype in field 1 decide the message class. Fields
 * are then read by tag into typed members, lists or a keyed table. The keys in that table are not
 * the field tags, so each assertion pairs a field with the key or member it lands in.
 */
package ru.calbeto.taxi.driver.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.calbeto.net.packet.Frames.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.net.packet.PacketFactory;
import ru.calbeto.taxi.driver.app.order.PricingRule;
import ru.calbeto.taxi.driver.app.order.TariffItem;
import ru.calbeto.taxi.driver.ui.IndexedRecordEntry;
import ru.calbeto.taxi.driver.ui.RecordEntry;

@RunWith(RobolectricTestRunner.class)
public class IncomingPacketsTest {

	final PacketFactory factory = new PacketFactory(null);

	@Test
	public void settingsFrameFillsTheTableUnderItsKeys() throws Exception {
		// Field tags map to different table keys: 10 to 8, 13 to 11, 14 to 12, 16 to 14, 18 to 16,
		// 20 to 18, 22 to 20, 12 to 10 and 73 to 70; a 1 or 0 value becomes Boolean true or false.
		SettingsMessage p = (SettingsMessage) factory.parsePacket(frame(1,
				field(10, b(1)), field(13, b(2)), field(14, d(0.5)), field(16, b(0)), field(17, b(0)),
				field(18, b(1)), field(20, b(30)), field(22, s(512)), field(12, str("Привет")), field(73, i(8080)),
				field(8, b(250), b(1), b(0), b(7)),
				field(9, i(5), b(0), d(100.0), str("Багаж")), field(36, i(5), b(1))));

		Hashtable t = p.getTable();
		assertEquals(true, t.get(8));
		assertEquals((byte) 2, t.get(11));
		assertEquals(0.5, t.get(12));
		assertEquals(false, t.get(14));
		assertEquals(true, t.get(16));
		assertEquals(30, t.get(18));
		assertEquals((short) 512, t.get(20));
		assertEquals("Привет", t.get(10));
		assertEquals(8080, t.get(70));
		// Field 8 becomes a PricingRule in the Vector under key -4: 250 is the action id, 1 is
		// requiresOnline, 0 is isServerAction and 7 is the message code.
		PricingRule rule = (PricingRule) ((Vector) t.get(-4)).elementAt(0);
		assertEquals(250, rule.getActionId());
		assertTrue(rule.requiresOnline());
		assertFalse(rule.isServerAction());
		assertEquals(7, rule.getMessageCode());
		// Field 9 carries 0 in its own flag, but field 36 gives the same number 5 with 1, and the
		// option comes out enabled.
		TariffItem option = (TariffItem) ((Vector) t.get(7)).elementAt(0);
		assertEquals(5, option.getNumber());
		assertEquals("Багаж", option.getCode());
		assertEquals(100.0, option.getAmount(), 0);
		assertTrue(option.enabled);
	}

	@Test
	public void type80ReadsItsIntsAndItsText() throws Exception {
		PacketType80 p = (PacketType80) factory.parsePacket(frame(80, field(1, i(5)), field(2, i(6)), field(3, str("Текст"))));

		assertEquals(5, p.intValue);
		assertEquals(6, p.intValue2);
		assertEquals("Текст", p.stringValue);
	}

	@Test
	public void resultInAnExtendedFrame() throws Exception {
		// The extended frame yields the same kind of typed fields as a normal frame: field 0
		// becomes the status and field 1 the message.
		ResultMessage p = (ResultMessage) factory.parsePacket(extendedFrame(70,
				field(0, b(2)), field(1, str("Неверный пароль"))));

		assertEquals(2, p.getStatus());
		assertEquals("Неверный пароль", p.message);
	}

	@Test
	public void orderListSortsEntriesAndReadsIndexedAndKeyedFields() throws Exception {
		// The entries come out in a different order from the frame: the second field-0 entry, the
		// one with the extra trailing 9, is at index 0.
		OrderListPayload p = (OrderListPayload) factory.parsePacket(frame(28,
				field(0, pstr("Заказ"), i(2), i(1), i(0), pstr("sub"), pstr("addr")),
				field(0, pstr("Первый"), i(1), i(0), i(0), pstr(""), pstr(""), i(9)),
				field(7, s(2), i(70000)), field(6, b(200), str("VIP")), field(3, i(20)), field(11, i(3))));

		RecordEntry first = (RecordEntry) p.items.elementAt(0);
		RecordEntry second = (RecordEntry) p.items.elementAt(1);
		// Field 7 becomes an IndexedRecordEntry that follows the two plain entries in the same
		// items list.
		IndexedRecordEntry indexed = (IndexedRecordEntry) p.items.elementAt(2);
		assertEquals("Первый", first.title);
		assertEquals(9, first.score);
		assertEquals("Заказ", second.title);
		assertEquals(1, second.mode);
		assertEquals("sub", second.subtitle);
		assertEquals("addr", second.address);
		assertEquals(2, indexed.tableId);
		assertEquals(70000, indexed.hash);
		assertEquals("VIP", p.options.get(200));
		assertEquals(20, p.pageSize);
		assertEquals(3, p.pageIndex);
	}

	@Test
	public void type32SubtypeSeventeenIsAnOrderOffer() throws Exception {
		// Type 32 with 17 in field 1 parses as a BookingPayload; field 255 is present but not
		// checked.
		BookingPayload p = (BookingPayload) factory.parsePacket(frame(32,
				field(255, b(0)), field(1, i(17)), field(3, str("Ленина 1")), field(12, s(40000)),
				field(23, i(150000)), field(17, s(0xFFFF)), field(14, s(3), i(70000)),
				field(8, b(200), str("VIP")), field(9, str("Позвонить"))));

		assertEquals(32, p.getType());
		assertEquals("Ленина 1", p.pickupAddress);
		// 40000 does not fit in a signed short, so field 12 must be read unsigned for bookingId to
		// be 40000.
		assertEquals(40000, p.bookingId);
		assertEquals(150000, p.priceCents);
		// Field 17 is read signed: 0xFFFF gives zoneCode -1, the opposite of field 12.
		assertEquals(-1, p.zoneCode);
		IndexedRecordEntry indexed = (IndexedRecordEntry) p.fields.elementAt(0);
		assertEquals(3, indexed.tableId);
		assertEquals(70000, indexed.hash);
		assertEquals("VIP", p.tagNames.get(200));
		assertEquals("Позвонить", p.description);
	}
}
