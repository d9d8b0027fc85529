/*
 * Reading of type 3 whose elapsed time is the plain difference between its end and start times.
 */
package ru.calbeto.taxi.driver.ui.gauge;

/**
 * Waiting (idle) reading, type 3: the time from start to end, priced per idle step.
 */
public class IdleReading extends Reading {

	public IdleReading(double s, int c) {
		super((byte) 3, s, c);
	}

	@Override
	public long getElapsed() {
		return endTime - startTime;
	}
}
