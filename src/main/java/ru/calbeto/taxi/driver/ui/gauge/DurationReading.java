/*
 * A reading of type 1 measuring end minus start in milliseconds; it gives 0 when only one of the
 * two times is set or when the gap exceeds 30 days.
 */
package ru.calbeto.taxi.driver.ui.gauge;

public class DurationReading extends Reading {

	public DurationReading(double s, int c) {
        super((byte) 1, s, c);

	}
	@Override
	public long getElapsed() {
		if ((startTime == 0)&&(endTime != 0)) return 0;
		if ((endTime == 0)&&(startTime != 0)) return 0;
		if (Math.abs(endTime - startTime) > 1000L * 60 * 60 * 24 * 30 ) return 0;
			return	endTime - startTime;
		}
	
	}
