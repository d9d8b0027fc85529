/*
 * Reading of type 5 that carries the tariff id in its int argument, with 0.0 for the double.
 */
package ru.calbeto.taxi.driver.ui.gauge;

/**
 * Fixed reading, type 5, holding the tariff id. It adds nothing to the time, distance or waiting
 * totals; the controller ends it once its tariff start time has passed.
 */
public class StaticReading extends Reading {

	public StaticReading(int tariffId) {
		super((byte) 5, 0.0, tariffId);
	}
}
