/*
 * Joda-Time boundary values: the Unix epoch in UTC as the minimum instant and the minimum
 * midnight, Long.MAX_VALUE milliseconds as the maximum instant, and Long.MIN_VALUE milliseconds as
 * the minimum duration.
 */
package com.bellenor.tt.cg.an.cmn;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class CmnUtils$CmnConstants {
	public static final DateTime MIN_VALUE_DATE_TIME_UTC = new DateTime(0, DateTimeZone.UTC);
	public static final DateTime MAX_VALUE_DATE_TIME_UTC = new DateTime(Long.MAX_VALUE, DateTimeZone.UTC);
	
	public static final DateMidnight MIN_VALUE_DATE_MIDNIGHT_UTC = new DateMidnight(0, DateTimeZone.UTC);
	
	public static final Duration MIN_VALUE_DURATION = new Duration(Long.MIN_VALUE);
}
