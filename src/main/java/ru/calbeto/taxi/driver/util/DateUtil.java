/*
 * Splits a millisecond timestamp into calendar fields in the default time zone.
 */
package ru.calbeto.taxi.driver.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	public static int[] getDateParts(long unixTime){
		Calendar date = Calendar.getInstance();
		date.setTime(new Date(unixTime));
		
		// The order is second, minute, hour, day, month, year, and the month stays 0-based as in
		// Calendar, so January is 0.
		int[] result = new int[] {
				date.get(Calendar.SECOND),
				date.get(Calendar.MINUTE),
				date.get(Calendar.HOUR_OF_DAY),
				date.get(Calendar.DAY_OF_MONTH),
				date.get(Calendar.MONTH),
				date.get(Calendar.YEAR)
		};
		
		return result;
	}
	
}
