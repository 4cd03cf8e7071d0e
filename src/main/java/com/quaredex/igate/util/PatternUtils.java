/*
 * Fills date and time placeholders in a text from one timestamp and holds shared formatters for
 * three layouts; extending ByteUtils makes its static byte helpers callable through this class
 * too.
 */
package com.quaredex.igate.util;

import org.apache.commons.lang3.time.FastDateFormat;

public class PatternUtils extends ByteUtils {
	public static final FastDateFormat dateFormatStandard = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static final FastDateFormat dateFormatFull = FastDateFormat.getInstance("yyyyMMddHHmmssSSS");
	public static final FastDateFormat dateFormatConverter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

	public static String dateTimePattern(String pattern, long timeMillis) {
		// Each placeholder takes a fixed slice of this 17-digit string, such as characters 14 to
		// 17 for milliseconds, so the format must stay yyyyMMddHHmmssSSS.
		String date = dateFormatFull.format(timeMillis);

		pattern = pattern.replaceAll("\\$\\{YYYY\\}", date.substring(0, 4));
		pattern = pattern.replaceAll("\\$\\{YY\\}", date.substring(2, 4));
		pattern = pattern.replaceAll("\\$\\{MM\\}", date.substring(4, 6));
		pattern = pattern.replaceAll("\\$\\{DD\\}", date.substring(6, 8));
		pattern = pattern.replaceAll("\\$\\{HH\\}", date.substring(8, 10));
		pattern = pattern.replaceAll("\\$\\{MI\\}", date.substring(10, 12));
		pattern = pattern.replaceAll("\\$\\{SS\\}", date.substring(12, 14));
		pattern = pattern.replaceAll("\\$\\{sss\\}", date.substring(14, 17));

		return pattern;
	}
}
