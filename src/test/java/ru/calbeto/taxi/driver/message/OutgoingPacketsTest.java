/*
 * Builds the login, auth and order packets the app sends, turns each into bytes with toBytes, and
 * splits those bytes into fields by tag with the static Frames helpers. Each field is then
 * compared, tag by tag, with bytes built by the same helpers (str, i, b, le), so these tests pin
 * the wire layout of each packet.
 */
package ru.calbeto.taxi.driver.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.calbeto.net.packet.Frames.*;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calbeto.net.packet.PacketException;

@RunWith(RobolectricTestRunner.class)
public class OutgoingPacketsTest {

	@Test
	public void loginPacketCarriesCredentialsDeviceAndLocalTime() throws Exception {
		// The expected local time is UTC milliseconds plus the zone's raw offset, which leaves out
		// daylight saving; tag 3 only has to fall within a minute of it.
		long localNow = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
		Map<Integer, byte[]> f = fields(new LoginPacket(RuntimeEnvironment.getApplication(), "driver", "секрет", 7, null).toBytes(), 0);

		assertArrayEquals(str("driver"), f.get(0));
		assertArrayEquals(str("секрет"), f.get(1));
		assertArrayEquals(i(7), f.get(2));
		assertTrue(Math.abs(le(f.get(3)).getLong() - localNow) < 60000);
		// Tag 5 must be present with zero bytes rather than left out, while tag 9 must not be in a
		// login at all.
		assertArrayEquals(new byte[0], f.get(5));
		assertArrayEquals(b(3), f.get(6));
		assertArrayEquals(b(0), f.get(11));
		assertFalse(f.containsKey(9));
	}

	@Test(expected = PacketException.class)
	public void loginWithoutPasswordIsRefused() throws Exception {
		// An empty password makes the constructor itself throw, so toBytes is never reached.
		new LoginPacket(RuntimeEnvironment.getApplication(), "driver", "", 7, null);
	}

	@Test
	public void authPacketSendsAnUnsetLabelAsEmptyText() throws Exception {
		Map<Integer, byte[]> f = fields(new AuthPacket(RuntimeEnvironment.getApplication(), "a", "b", 1, (byte) 0, null, 0).toBytes(), 40);

		// The label passed as null still yields tag 9, holding zero bytes.
		assertArrayEquals(new byte[0], f.get(9));
	}

	@Test
	public void orderMessageCarriesStatusCommentPackedTimeAndPosition() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, 14, 7, 9);
		OrderMessage m = new OrderMessage();
		m.addRecordWithCoords("Готово", (byte) 4, c.getTimeInMillis(), 55.75, 37.61);
		Map<Integer, byte[]> f = fields(m.toBytes(), 50);

		assertArrayEquals(b(4), f.get(0));
		assertArrayEquals(str("Готово"), f.get(2));
		// The time is packed one byte per field, smallest unit first: second 9, minute 7, hour 14,
		// day 5, then 3 for the month because Calendar counts March as 2, then 24 for the year,
		// then two zero bytes.
		assertArrayEquals(new byte[] { 9, 7, 14, 5, 3, 24, 0, 0 }, f.get(1));
		// Latitude goes under tag 254 and longitude under tag 253 as doubles, and they are
		// compared with zero tolerance.
		assertEquals(55.75, le(f.get(254)).getDouble(), 0);
		assertEquals(37.61, le(f.get(253)).getDouble(), 0);
	}
}
