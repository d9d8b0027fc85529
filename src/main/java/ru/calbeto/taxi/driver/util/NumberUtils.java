/*
 * Gives the fare code tolerant comparisons, clamping and step rounding, all resting on EPSILON.
 * isZero and isEqual test distance below it. round snaps a quotient that is within EPSILON of a
 * whole number before choosing floor or ceil. getDecimals uses EPSILON to find how many decimals a
 * step needs.
 */
package ru.calbeto.taxi.driver.util;

/**
 * Number helpers of the fare code: compares within EPSILON, clamping, and rounding to a step.
 */
public final class NumberUtils {

	/**
	 * Values closer than this count as equal; also the margin that keeps a quotient such as
	 * 0.3 / 0.1 = 2.9999999999999996 from falling to the lower step.
	 */
	public static final double EPSILON = 1.0E-5D;

	/**
	 * Rounding modes, the same values as the partial-unit modes Tariff.TYPE_NONE, TYPE_SIMPLE and
	 * TYPE_COMPLEX: a started step is dropped, a started step counts whole, the value is kept as
	 * it is. Any other mode drops the started step, as NONE does.
	 */
	public static final byte ROUND_DOWN = 0;
	public static final byte ROUND_UP = 1;
	public static final byte ROUND_EXACT = 2;

	/** Highest number of decimals getDecimals reports. */
	static final int MAX_DECIMALS = 6;

	public static boolean isZero(double value) {
		return Math.abs(value) < EPSILON;
	}

	public static boolean isEqual(double a, double b) {
		return isZero(a - b);
	}

	/** NaN or infinite. */
	public static boolean isInvalid(double value) {
		return Double.isNaN(value) || Double.isInfinite(value);
	}

	/** The value clamped to min..max. */
	public static double limit(double value, double max, double min) {
		// Parameters run value, max, min; when min exceeds max, the outer Math.max wins and min
		// comes back.
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Rounds value to a multiple of step by mode (ROUND_DOWN, ROUND_UP, ROUND_EXACT). Example with
	 * step 5: 12 gives 10 down, 15 up and 12 exact. A step of zero or below leaves the value as
	 * it is.
	 */
	public static double round(double value, double step, int mode) {
		// !(step > 0) also catches a NaN step; NaN or infinite values come back unchanged.
		if (mode == ROUND_EXACT || !(step > 0.0D) || isInvalid(value)) {
			return value;
		}
		double units = value / step;
		double whole = Math.rint(units);
		// Snapping first keeps 0.3 with step 0.1 (units 2.9999999999999996) at 3 steps, even when
		// rounding down.
		if (Math.abs(units - whole) < EPSILON) {
			units = whole;
		} else if (mode == ROUND_UP) {
			units = Math.ceil(units);
		} else {
			// floor also serves unknown modes and goes toward minus infinity: -12 with step 5
			// gives -15.
			units = Math.floor(units);
		}
		return units * step;
	}

	/**
	 * Number of decimals a step has, used to show amounts rounded to it: 1 and 10 give 0, 0.5
	 * gives 1, 0.25 gives 2. At most MAX_DECIMALS.
	 */
	public static int getDecimals(double step) {
		int decimals = 0;
		double scaled = Math.abs(step);
		// Multiplies by ten until the value is whole within EPSILON: 0.25 becomes 2.5, then 25,
		// giving 2. A NaN or infinite step fails the test at once and gives 0.
		while (decimals < MAX_DECIMALS && Math.abs(scaled - Math.rint(scaled)) > EPSILON) {
			scaled *= 10.0D;
			decimals++;
		}
		return decimals;
	}

	/** A unit price with as many decimals as it has: 10.0 gives "10", 2.5 gives "2.5". */
	public static String formatStepPrice(double price) {
		return FormatUtils.formatNumberCompact(price, getDecimals(price));
	}
}
