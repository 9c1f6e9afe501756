/*
 * Truncates a DateTime to its minute by zeroing seconds and milliseconds, so 10:15:42.900 becomes
 * 10:15:00.000.
 */
package com.bellenor.tt.cg.an.cmn;

import org.joda.time.DateTime;

public class CmnUtils$CmnDateTimeUtils {
	public static DateTime roundToMinute(final DateTime d) {
		return d.withSecondOfMinute(0).withMillisOfSecond(0);
	}
}
