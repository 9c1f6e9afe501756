/*
 * Converts native integer dates, date-times and durations to Joda-Time values and back. Dates are
 * split and joined by WrpUtility native calls that fill JniInt holders as out-parameters, while
 * durations are plain counts of minutes or seconds. A negative native value maps to a CmnConstants
 * minimum value, and those minimum values map back to -1. getDateTime is pure Java and rolls a
 * minute offset into whole days before building the result.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.cg.an.wrp.Utility$JniInt;
import com.bellenor.tt.cg.an.wrp.WrpUtility;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CppUtils$CppDateTimeUtils
{
	public static DateMidnight getDateFromCpp(int cppDate)
	{
		// Any negative value, not just -1, is read as the minimum-date value instead of being
		// passed to the native decoder.
		if (cppDate < 0)
			return CmnUtils$CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
		Utility$JniInt d = new Utility$JniInt(), m = new Utility$JniInt(), y = new Utility$JniInt();
		// The native call writes day, month and year into the three holders; the values are read
		// back only after it returns.
		WrpUtility.getDate_DMY(cppDate, d, m, y);
		return new DateMidnight(y.value, m.value, d.value);
	}
	
	public static DateTime getDateTimeFromCpp(int cppDateTime)
	{
		if (cppDateTime < 0)
			return CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC;
		Utility$JniInt d = new Utility$JniInt(), m = new Utility$JniInt(), y = new Utility$JniInt(), h = new Utility$JniInt(), min = new Utility$JniInt();
		WrpUtility.getDateTime_DMY_HM(cppDateTime, d, m, y, h, min);
		return new DateTime(y.value, m.value, d.value, h.value, min.value, 0);
	}
	
	public static Duration getTimeSpanFromCpp(int cppDurationMinutes)
	{
		if (cppDurationMinutes < 0)
			return CmnUtils$CmnConstants.MIN_VALUE_DURATION;
		return Duration.standardMinutes(cppDurationMinutes);
	}
	
	public static Duration getTimeSpan32FromCpp(int cppDurationSeconds)
	{
		if (cppDurationSeconds < 0)
			return CmnUtils$CmnConstants.MIN_VALUE_DURATION;
		return Duration.standardSeconds(cppDurationSeconds);
	}
	
	public static int getCppDate(DateTime date)
	{
		// Only a value equal to the minimum constant gives -1; every other date goes through the
		// native encoder, which uses just its day, month and year.
		if (date.equals(CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC))
			return -1;
		return WrpUtility.getDMY_Date(date.getDayOfMonth(), date.getMonthOfYear(), date.getYear());
	}
	
	public static int getCppDateTime(DateTime date)
	{
		if (date.equals(CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC))
			return -1;
		return WrpUtility.getDMY_HM_DateTime(date.getDayOfMonth(), date.getMonthOfYear(), date.getYear(), 
			date.getHourOfDay(), date.getMinuteOfHour());
	}
	
	public static int getCppTimeSpan32(Duration duration)
	{
		if (duration.equals(CmnUtils$CmnConstants.MIN_VALUE_DURATION))
			return -1;
		// Truncates to whole seconds and narrows to int, matching the seconds unit that
		// getTimeSpan32FromCpp reads back.
		return (int)duration.getStandardSeconds();
	}
	
	/**
	 * The offset may fall outside the day, and the two loops move whole days onto the date first:
	 * -90 gives 1350 on the previous day (22:30), and 1500 gives 60 on the next day (01:00).
	 */
	public static DateTime getDateTime(DateMidnight dm, int minutesSinceMidnight)
	{
		while (minutesSinceMidnight < 0)
		{
			minutesSinceMidnight += 1440;
			dm = dm.plusDays(-1);
		}
		while (minutesSinceMidnight >= 1440)
		{
			minutesSinceMidnight -= 1440;
			dm = dm.plusDays(1);
		}
		// The DateTime is built from the day's fields with seconds set to 0, in the default time
		// zone of this Joda-Time constructor.
		DateTime result = new DateTime(dm.getYear(), dm.getMonthOfYear(), dm.getDayOfMonth(), minutesSinceMidnight / 60,
			minutesSinceMidnight % 60, 0);
		if (minutesSinceMidnight / 1440 != 0)
			result = result.plusDays(minutesSinceMidnight / 1440);
		return result;
	}
}
