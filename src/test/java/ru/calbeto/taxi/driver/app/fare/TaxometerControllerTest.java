/*
 * Checks TaxometerController's fare arithmetic on a Tariff built field by field. Each field is
 * encoded the way parseField reads it: a little-endian short tag, a short length, then the value.
 * meter() fills the controller's history directly with one driving span, one distance and one idle
 * span, so recalculate() prices a known trip without GPS or timers.
 */
package ru.calbeto.taxi.driver.app.fare;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.ui.gauge.DurationReading;
import ru.calbeto.taxi.driver.ui.gauge.LocationReading;
import ru.calbeto.taxi.driver.ui.gauge.Reading;
import ru.calbeto.taxi.driver.ui.gauge.IdleReading;

@RunWith(RobolectricTestRunner.class)
public class TaxometerControllerTest {

	/**
	 * The tag is not used here; the array holds a 4-byte header plus size payload bytes, all zero
	 * until the caller writes them.
	 */
	static byte[] block(int tag, int size) {
		return new byte[4 + size];
	}

	static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * The layout is tag at offset 0, length 4 at offset 2 and the int at offset 4; each call feeds
	 * exactly one field to the tariff.
	 */
	static void intTag(Tariff t, int tag, int value) {
		byte[] b = block(tag, 4);
		le(b).putShort(0, (short) tag).putShort(2, (short) 4).putInt(4, value);
		t.parseField(b);
	}

	static void doubleTag(Tariff t, int tag, double value) {
		byte[] b = block(tag, 8);
		le(b).putShort(0, (short) tag).putShort(2, (short) 8).putDouble(4, value);
		t.parseField(b);
	}

	static void byteTag(Tariff t, int tag, int value) {
		byte[] b = block(tag, 1);
		le(b).putShort(0, (short) tag).putShort(2, (short) 1).put(4, (byte) value);
		t.parseField(b);
	}

	/**
	 * Time 10 per 2 min with 4 min free, distance 30 per km with 2 km free, idle 5 per min; pay by
	 * time only (so no mode switching); rounding steps 1, rounded up.
	 */
	static Tariff tariff(int partialUnits) {
		Tariff t = new Tariff();
		doubleTag(t, 6657, 10.0);
		intTag(t, 4098, 2);
		intTag(t, 4118, 4);
		doubleTag(t, 6659, 30.0);
		intTag(t, 4100, 1);
		intTag(t, 4119, 2);
		doubleTag(t, 6666, 5.0);
		intTag(t, 4107, 1);
		// Each of these three tags is followed by a one-byte field at tag + 1, so the three pairs
		// use six consecutive tag numbers.
		for (int tag : new int[] { 4110, 4112, 4114 }) {
			doubleTag(t, tag, 1.0);
			byteTag(t, tag + 1, 1);
		}
		// The caller picks how partial units are counted; the tests pass Tariff.TYPE_SIMPLE or
		// Tariff.TYPE_NONE.
		byteTag(t, 4117, partialUnits);
		byteTag(t, 4120, 2);
		return t;
	}

	/**
	 * The start is fixed, so only millis affects the price.
	 */
	static Reading span(Reading r, long millis) {
		r.startTime = 1000000L;
		r.endTime = 1000000L + millis;
		return r;
	}

	static TaxometerController meter(Tariff t, long driveMs, double km, long idleMs) {
		// Every listener callback is empty, so the tests read the result only through getFare()
		// and getState().
		TaxometerController tc = new TaxometerController(new FareListener() {
			public void onLocation(String source, double latitude, double longitude) {}
			public void onTrip(String n, String d, double c, int dist, int dur, long s, int i, int w, long e) {}
			public void onStateChanged(int state) {}
			public void onIdleChanged(int idle) {}
			public void onFinished() {}
		}, t);
		// The zone for the empty name supplies the rates and steps that every reading is built
		// with.
		TariffSchedule s = tc.getZone("");
		tc.history.add(span(new DurationReading(s.timeRate(), s.timeStep), driveMs));
		LocationReading way = new LocationReading(s.distanceRate(), s.distanceStep);
		// The distance in km is put into the reading's source field.
		way.source = km;
		tc.history.add(way);
		tc.history.add(span(new IdleReading(s.waitRate(), s.idleStep), idleMs));
		// started is set directly, with no call to the controller's own start path.
		tc.started = true;
		return tc;
	}

	@Test
	public void pricesTimeDistanceAndIdleAboveTheFreePartsInSteps() {
		// 9 min: 5 over the free 4, a started 2-min step counts whole: 3 steps = 30.
		// 3.5 km: 1.5 over the free 2 km: 2 km = 60. Idle 2.5 min: 3 min = 15.
		TaxometerController tc = meter(tariff(Tariff.TYPE_SIMPLE), 540000L, 3.5, 150000L);
		tc.recalculate();
		// 30 + 60 + 15 = 105; with no minimum fare, fareWithExtra equals the fare.
		assertEquals(105.0, tc.getFare(), 1e-9);
		assertEquals(105.0, tc.getState().fareWithExtra, 1e-9);

		// With partial units dropped: 2 steps = 20, 1 km = 30, 2 min idle = 10.
		tc = meter(tariff(Tariff.TYPE_NONE), 540000L, 3.5, 150000L);
		tc.recalculate();
		// 20 + 30 + 10 = 60.
		assertEquals(60.0, tc.getFare(), 1e-9);

		// 150 s of waiting added to the history: 3 started minutes at 5 = 15.
		tc = meter(tariff(Tariff.TYPE_SIMPLE), 0L, 0.0, 0L);
		// The argument is in seconds: 150 s is 2.5 min, counted as 3 started minutes.
		tc.addToHistory(150);
		tc.recalculate();
		assertEquals(15.0, tc.getFare(), 1e-9);
	}

	@Test
	public void freePartsCostNothingAndTheMinimumIsAFloor() {
		// 3 minutes is inside the free 4 and 1.9 km is inside the free 2 km, so every part costs
		// 0.
		TaxometerController tc = meter(tariff(Tariff.TYPE_SIMPLE), 180000L, 1.9, 0L);
		tc.setMinimumFare(50.0);
		tc.recalculate();
		assertEquals(0.0, tc.getFare(), 1e-9);
		// The minimum fare lifts only fareWithExtra; getFare() stays at the metered 0.
		assertEquals(50.0, tc.getState().fareWithExtra, 1e-9);
	}
}
