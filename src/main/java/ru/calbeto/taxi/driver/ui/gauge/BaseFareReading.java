/*
 * Reading of type 4 with 0.0 in its double argument and the base fare as its int.
 */
package ru.calbeto.taxi.driver.ui.gauge;

/**
 * Fixed reading, type 4, holding the tariff's base fare. It adds nothing to the time, distance or
 * waiting totals.
 */
public class BaseFareReading extends Reading {

	public BaseFareReading(int baseFare) {
		super((byte) 4, 0.0, baseFare);
	}
}
