/*
 * Drives NumberUtils' rounding modes through FareCalculator.calcFare, applying the same mode to
 * the minutes and to the fare, and compares the results with fares worked out by hand.
 */
package ru.calbeto.taxi.driver.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.calbeto.taxi.driver.app.order.FareCalculator;

/**
 * The rounding modes as the wait tariff (app.order.FareCalculator) applies them: 100 for the
 * first 2 minutes, then 10 a minute; minutes rounded by step 1, the fare by step 50.
 */
public class NumberUtilsTest {

	static double waitFare(byte mode, double minutes) {
		return new FareCalculator(2, 100.0, 10.0, 1, mode, 1.0, mode, 50.0).calcFare(minutes);
	}

	@Test
	public void modesRoundDownUpOrKeepTheValue() {
		// For 3.2 minutes: rounding down gives 3 minutes, 100 + 10 = 110, down to 100; rounding up
		// gives 4 minutes, 120, up to 150; exact gives 100 + 12 = 112.
		assertEquals(100.0, waitFare(NumberUtils.ROUND_DOWN, 3.2), 1e-9);
		assertEquals(150.0, waitFare(NumberUtils.ROUND_UP, 3.2), 1e-9);
		assertEquals(112.0, waitFare(NumberUtils.ROUND_EXACT, 3.2), 1e-9);
	}

	@Test
	public void wholeStepsStayDespiteFloatingPointAndNoStepLeavesTheValue() {
		// In doubles 0.3 / 0.1 is 2.9999999999999996 and 1.1 / 0.1 is 11.000000000000002; the
		// result step 0 leaves the fare unrounded
		assertEquals(103.0, tenths(NumberUtils.ROUND_DOWN).calcFare(0.3), 1e-9);
		// Rounding 1.1 up must keep 11 tenths, giving 100 + 11 = 111; a plain ceiling of the
		// quotient would give 12 tenths and 112. Likewise, 0.3 rounded down gives 103 rather than
		// 102.
		assertEquals(111.0, tenths(NumberUtils.ROUND_UP).calcFare(1.1), 1e-9);
	}

	/**
	 * With no free minutes and 10 a minute, each tenth of a minute costs 1.
	 */
	static FareCalculator tenths(byte mode) {
		return new FareCalculator(0, 100.0, 10.0, 1, mode, 0.1, mode, 0.0);
	}
}
