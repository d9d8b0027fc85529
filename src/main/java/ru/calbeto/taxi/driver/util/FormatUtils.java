/*
 * String helpers for numbers, durations, dates, templates and lists. formatNumber and
 * formatNumberCompact both end in formatDecimal with zero-fraction hiding on. formatDuration goes
 * through buildDuration and formatTwoDigits; the non-compact branch of buildDuration uses unit
 * suffixes read from ResourceStore and cached in static fields. formatDateTime takes its fields
 * from DateUtil.getDateParts.
 */
package ru.calbeto.taxi.driver.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Vector;

import ru.calbeto.codec.string.Decoder;
import ru.calbeto.taxi.driver.cache.ResourceStore;

public final class FormatUtils {

	/**
	 * Suffix caches filled on first use by the getters below; a null or empty value makes the
	 * getter read the resource again.
	 */
	public static String hourSuffix = null;
	public static String minuteSuffix = null;
	public static String secondSuffix = null;

	public static String formatNumber(double value, int decimalCount) {
		return formatNumberCompact(value, decimalCount);
	}

	/**
	 * Writes the sign, the integer part, then exactly decimalCount fraction digits. The fraction
	 * is truncated, not rounded. With hideLeadingZeros, a fraction whose digits are all zero is
	 * dropped: 12.0 with 2 decimals gives "12", 12.5 gives "12.50". Integer parts beyond the int
	 * range are clamped by intValue.
	 */
	public static String formatDecimal(double value, int decimalCount, boolean hideLeadingZeros) {
		StringBuilder result;
		double realFraction;
		int integerPart;
		int fractionalInt;

		result = new StringBuilder();

		if (value < 0) {
			result.append("-");
		}

		value = Math.abs(value);
		integerPart = Double.valueOf(Math.floor(value)).intValue();
		result.append(integerPart);

		// Scales the fractional part to an integer: 0.05 with 2 decimals gives 5, which is padded
		// to "05" below. The small epsilon keeps 2.3 (2.2999...) from showing as 2.2.
		realFraction = (value - integerPart) * Math.pow(10, decimalCount);
		realFraction = Math.floor(realFraction + 1e-6);
		fractionalInt = Double.valueOf(realFraction).intValue();

		// With decimalCount 0 and hideLeadingZeros off, ".0" is still appended, since the zero
		// fraction is printed as "0".
		if (!hideLeadingZeros || fractionalInt > 0) {
			// дробная часть дополняется нулями слева до decimalCount знаков
			String fraction = String.valueOf(fractionalInt);
			while (fraction.length() < decimalCount) {
				fraction = "0" + fraction;
			}
			result.append(".").append(fraction);
		}

		return result.toString();
	}

	/**
	 * Values below 10 get one leading zero and larger ones are unchanged, e.g. 7 gives "07" and
	 * 123 gives "123".
	 */
	public static String formatTwoDigits(int value) {
		if (value < 10) {
			return "0" + String.valueOf(value);
		}

		return String.valueOf(value);
	}

	/**
	 * Values below 10 go through the int version for padding, and larger ones are printed as they
	 * are.
	 */
	public static String formatTwoDigits(long value) {
		if (value < 10) {
			return formatTwoDigits((int) value);
		}

		return String.valueOf(value);
	}

	public static String formatNumberCompact(double value, int decimalCount) {
		return formatDecimal(value, decimalCount, true);
	}

	/**
	 * Returns "" after logging through ErrorLog when decoding or the UTF-8 conversion throws.
	 */
	public static String decodeString(String source) {
		String result = "";
		try {
			result = new String(Decoder.decode(source), "UTF-8");
		} catch (Exception e) {
			ErrorLog.log("Не удалось декодировать строку", e);
		}
		return result;
	}
	
	public static String formatDuration(Context context, long duration, boolean hideSeconds) {
		// Always compact with hours and minutes: 3,725,000 ms gives 1 h, 2 min and 5 s, printed
		// "1:02:05", or "1:02" when seconds are hidden. Hours are never padded.
		return buildDuration(context, duration, true, true, !hideSeconds, true); 
	}
	
	private static String buildDuration(Context context,
			long duration, boolean showHours,
			boolean showMins, boolean showSecs,
			boolean compactMode) {
		StringBuffer result = new StringBuffer();

		// A negative duration is formatted by its absolute value.
		if (duration < 0) {
			duration *= -1;
		}

		long hours = duration / (1000l * 60l * 60l);
		// Each unit subtracts the larger ones already taken, so minutes and seconds stay below 60.
		long mins = (duration - (1000l * hours * 60l * 60l)) / (1000l * 60l);
		long secs = (duration - (1000l * hours * 60l * 60l) - (1000l * mins * 60l)) / 1000l;

		String hours_s = String.valueOf(hours);
		String mins_s = formatTwoDigits(mins);
		String secs_s = formatTwoDigits(secs);

		if (compactMode) {
			result = result.append(showHours ? hours_s : "")
					.append(showHours && showMins ? ":" : "")
					.append(showMins ? mins_s : "")
					.append(showSecs && (showHours || showMins) ? ":" : "")
					.append(showSecs ? secs_s : "");
		}
		else {
			result = result.append(showHours ? hours_s : "")
					.append(showHours ? getHourSuffix(context) : "")
					.append(showMins ? mins_s : "")
					.append(showMins ? getMinuteSuffix(context) : "")
					.append(showSecs ? secs_s : "")
					.append(showSecs ? getSecondSuffix(context) : "");
		}

		return result.toString();
	}
	
	/**
	 * Resource 267 followed by ". " when it is non-empty, else a fallback literal. Both branches
	 * store a non-empty value, so the resource is read only on the first call. The minute getter
	 * works the same with resource 268.
	 */
	final static String getHourSuffix(Context context) {
		if (isEmpty(hourSuffix)) {
			String qualifier = ResourceStore.getString(context, (short) 267);
			if (!isEmpty(qualifier)) {
				hourSuffix = qualifier + ". ";
			} else {
				hourSuffix = "ч. ";
			}
		}

		return hourSuffix;
	}

	final static String getMinuteSuffix(Context context) {
		if (isEmpty(minuteSuffix)) {
			String qualifier = ResourceStore.getString(context, (short) 268);
			if (!isEmpty(qualifier)) {
				minuteSuffix = qualifier + ". ";
			} else {
				minuteSuffix = "м. ";
			}
		}

		return minuteSuffix;
	}

	/**
	 * Same as the other getters with resource 269, but with no trailing space after the dot, since
	 * the seconds suffix comes last.
	 */
	final static String getSecondSuffix(Context context) {
		if (isEmpty(secondSuffix)) {
			String qualifier = ResourceStore.getString(context, (short) 269);
			if (!isEmpty(qualifier)) {
				secondSuffix = qualifier + ".";
			} else {
				secondSuffix = "с.";
			}
		}

		return secondSuffix;
	}
	
	/**
	 * Replaces each "{0}" with value and copies all other text. checkBuf holds a pending run that
	 * starts at '{', and "".endsWith(checkBuf) is true only while checkBuf is empty. A run closed
	 * by '}' that is not "{0}" is copied unchanged, and an unclosed run is flushed at the end. For
	 * example, "a{0}b{1}" with "X" gives "aXb{1}".
	 */
	public static String replacePlaceholder(String template, String value){
		String checkBuf = "";  //анализируемая последоваетльность
		StringBuilder stringBuilder = new StringBuilder();  //результат
		
		for (int i = 0; i < template.length(); i++) {
			char curChar = template.charAt(i);
			
			if ("".endsWith(checkBuf)){
				
				if (curChar == '{') checkBuf += curChar;
					else stringBuilder.append(curChar);
			} else {
				checkBuf += curChar;
				if (checkBuf.equals("{0}")) {
					checkBuf = "";
					stringBuilder.append(value);
				} else if (curChar == '}') {
					stringBuilder.append(checkBuf);
					checkBuf = "";
				}
			}	
		}
		
		if (!"".endsWith(checkBuf)) stringBuilder.append(checkBuf);
		
		return stringBuilder.toString();
	}
	
	/**
	 * started tells whether a separator must precede the next kept entry. The last element is
	 * handled after the loop by the same rules. A null or empty list gives "", and elements must
	 * be Strings. For example, a, empty, b joined with "," gives "a,b" when blanks are ignored and
	 * "a,,b" otherwise.
	 */
	public static String joinStrings(Vector list, String separator, boolean ignoreBlankLines) {
		String result = "";
		StringBuilder stringBuilder = new StringBuilder();
		
		if (list != null && list.size() != 0){			

			boolean started = false;
			String curString;
			
			for (int i = 0; i < list.size()-1; i++) {				
				curString = (String)list.elementAt(i);
				if (!(ignoreBlankLines && isEmpty(curString))) {
					if (!started) {
						stringBuilder.append(curString);
						started = true;
					} else {
						stringBuilder.append(separator).append(curString);
					}
				}
			}
			
			curString = (String)list.lastElement();
			if (!(ignoreBlankLines && isEmpty(curString))) {
				if (!started) {
					stringBuilder.append(curString);
				} else {
					stringBuilder.append(separator).append(curString);
				}
			}
			
			result = stringBuilder.toString();
		}
		
		return result;
	}
	
	public static String formatDateTime(boolean showTimeOnly, long value) {
		String result;
		// Zero gets a fixed marker string instead of a date.
		if (value == 0) result = "***error***";
		else {
			int[] tm = DateUtil.getDateParts(value);
			StringBuffer dateTimeNew = new StringBuffer();
			// The full form is day.month.year then hours:minutes, each two digits except the year;
			// the month gets +1 because getDateParts keeps it 0-based.
			if (!showTimeOnly) {
				dateTimeNew
					.append(formatTwoDigits(tm[3]))
					.append('.')
					.append(formatTwoDigits(tm[4] + 1))
					.append('.')
					.append(tm[5])
					.append(' ');
			}
			dateTimeNew
				.append(formatTwoDigits(tm[2]))
				.append(':')
				.append(formatTwoDigits(tm[1]));
			result = dateTimeNew.toString();
		}
		return result;
	}

	public static Vector splitString(String str, String splitter, boolean hideEmptyPieces) {
		Vector pieces = new Vector();
		
		// Для пустой строки или пустого разделителя возвращаем пустой вектор
		if (TextUtils.isEmpty(str) || TextUtils.isEmpty(splitter)) {
			return pieces;
		}
		
		// splitter is a regular expression, so '.' or '|' must be escaped. String.split also drops
		// trailing empty pieces whatever hideEmptyPieces says.
		String[] tokens = str.split(splitter);
		
		for (String token : tokens) {
			if (hideEmptyPieces && TextUtils.isEmpty(token)) {
				continue;
			}
			
			pieces.add(token);
		}

		return pieces;
	}
    
	public static final boolean isEmpty(String str){
		// Only null and "" count as empty; whitespace does not.
		if (str == null || str.equalsIgnoreCase(""))
			return true;
		else 
			return false;
	}
	
	public static final boolean isEmpty(CharSequence cs){
		// Concatenation turns a null CharSequence into the text "null", so here it counts as not
		// empty.
		String str = cs + "";
		return isEmpty(str);
	}
	
}
