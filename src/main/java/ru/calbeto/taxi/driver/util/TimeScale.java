/*
 * Keeps a fixed step and rounding mode and applies NumberUtils.round to each value; with a 60 s
 * step rounding down, 59 s gives 0.
 */
package ru.calbeto.taxi.driver.util;

/**
 * Rounds a shown time to a step, in the tariff's rounding mode (see NumberUtils.round). Example:
 * a one-minute step rounding up shows 61 s as 120 s.
 */
public class TimeScale {
	final double step;
	final byte mode;

	public TimeScale(double step, byte mode) {
		this.step = step;
		this.mode = mode;
	}

	public double apply(double value) {
		return NumberUtils.round(value, step, mode);
	}
}
