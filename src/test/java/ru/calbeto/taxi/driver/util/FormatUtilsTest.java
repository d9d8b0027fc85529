/*
 * Formats a local time and checks the text's day, month, year, hour and minute layout; Calendar's
 * zero-based January must show as 01, while the seconds left over from now never show.
 */
package ru.calbeto.taxi.driver.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class FormatUtilsTest {

	@Test
	public void dateShowsTheMonthCountedFromOne() {
		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.JANUARY, 5, 9, 7);
		assertEquals("05.01.2026 09:07", FormatUtils.formatDateTime(false, time.getTimeInMillis()));
	}
}
