/*
 * Formats dates, times, durations, distances, transfers and download sizes as display strings,
 * most of them built from localized resources taken from the passed Android context. Date output
 * relies on shared static state: the cached midnights for yesterday, today and tomorrow, and two
 * date formats built for the last seen locale. The date methods call refreshDates and
 * setupDateTimeFormats first, so both caches match the current day and locale before a format is
 * used. Higher-level strings such as departure, transfer and total-trip text reuse the lower-level
 * duration, time and distance formatters rather than formatting numbers themselves.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R$bool;
import com.bellenor.tt.cg.an.app.cmn.R$plurals;
import com.bellenor.tt.cg.an.app.cmn.R$string;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransfer;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.style.CustomHtml;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeAndDistanceUtils {
    
    
    /**
     * Locale the two date formats were last built for; it stays null until the first setup, so the
     * first call always builds them.
     */
    private static Locale dateTimeLocale;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat dateFormatWithYear;
    /**
     * Midnights cached by refreshDates and compared against in getDateToString to pick the today,
     * yesterday or tomorrow names.
     */
    private static DateMidnight today;
    private static DateMidnight yesterday;
    private static DateMidnight tomorrow;
    /**
     * Shared by every megabyte string; created once at class load with the default locale's number
     * symbols.
     */
    private static final DecimalFormat twoDigitsAfterDecPoint = new DecimalFormat("0.00");
    
    
    static {
        refreshDates();
    }

    /**
     * Rebuilds yesterday and tomorrow only when the current midnight differs from the cached one,
     * so the day names stay right after the date rolls over while the process is running.
     */
    private static void refreshDates() {
        DateMidnight newToday = new DateMidnight();
        if (!EqualsUtils.equalsCheckNull(today, newToday)) {
            today = newToday;
            yesterday = newToday.minusDays(1);
            tomorrow = newToday.plusDays(1);
        }
    }

    /**
     * Falls back from the configuration locale to the JVM default and then to English, and
     * rebuilds the formats only when that locale differs from the cached one.
     */
    private static void setupDateTimeFormats(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        
        if (locale == null) {
            locale = Locale.getDefault();
            if (locale == null) {
                locale = Locale.ENGLISH;
            }
        }

        if (!EqualsUtils.equalsCheckNull(dateTimeLocale, locale)) {
            synchronized (TimeAndDistanceUtils.class) {
                dateTimeLocale = locale;
                dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
                // Drops the year and any dashes or slashes before it, plus non-letters after it,
                // then prefixes the abbreviated weekday; a pattern such as M/d/yy becomes EEE M/d.
                dateFormat.applyPattern("EEE " + dateFormat.toPattern().replaceAll("[\\-/]*y+[^\\p{Alpha}]*", ""));
                dateFormatWithYear = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
                // Widens any year field to four digits, so M/d/yy becomes M/d/yyyy.
                dateFormatWithYear.applyPattern(dateFormatWithYear.toPattern().replaceAll("y+", "yyyy"));
            }
        }
    }

    public static String getDateToString(Context context, DateTime date) {
        return getDateToString(context, date, true);   
    }

    public static String getDateToString(Context context, DateTime date, boolean useNames) {
        return getDateToString(context, date.toDateMidnight(), useNames);
    }

    public static String getDateToString(Context context, DateMidnight date) {
        return getDateToString(context, date, true);   
    }

    /**
     * When useNames is set, a date equal to one of the cached midnights returns the localized word
     * instead of the formatted date; any other date uses the weekday format without a year.
     */
    public static String getDateToString(Context context, DateMidnight date, boolean useNames) {
        refreshDates();
        setupDateTimeFormats(context);

        if (useNames) {
            if (date.isEqual(today)) {
                return context.getString(R$string.today);
            } else if (date.isEqual(yesterday)) {
                return context.getString(R$string.yesterday);
            } else if (date.isEqual(tomorrow)) {
                return context.getString(R$string.tomorrow);
            }
        }
        
        Date d = date.toLocalDate().toDate();
        return dateFormat.format(d);
    }

    public static String getDateToStringWithYear(Context context, DateMidnight date) {
        setupDateTimeFormats(context);
        Date d = date.toLocalDate().toDate();
        return dateFormatWithYear.format(d);
    }


    /**
     * In 12-hour mode the AM or PM suffix comes from the hour of day, so 13:05 gives 1:05 PM and
     * 00:30 gives 12:30 AM.
     */
    public static String getTimeToString(Context context, DateTime datetime) {
        if (android.text.format.DateFormat.is24HourFormat(context))
            return datetime.toString("H:mm");
        else
            return datetime.toString("h:mm") + (datetime.getHourOfDay() >= 12 ? " PM" : " AM");
    }

    public static String getTimeToStringNoAmPm(Context context, DateTime datetime) {
        if (android.text.format.DateFormat.is24HourFormat(context))
            return datetime.toString("H:mm");
        else
            return datetime.toString("h:mm");
    }
    
    /**
     * If both times are equal only one is shown, and it is bold if either flag is set; otherwise
     * both are joined with a dash and each is bolded by its own flag.
     */
    public static String getTripStopTimesHtml(Context context, DateTime timeArrDep, DateTime timeArrDepRt, boolean emphasizeSecond, boolean emphasizeFirst) {
        if (timeArrDep.isEqual(timeArrDepRt)) {
            String s = getTimeToString(context, timeArrDepRt);
            if (emphasizeFirst || emphasizeSecond) {
                s = CustomHtml.getBoldTag(s);
            }
            return s;
        } else {
            String a = getTimeToString(context, timeArrDep);
            String b = getTimeToString(context, timeArrDepRt);
            if (emphasizeFirst) {
                a = CustomHtml.getBoldTag(a);
            }
            if (emphasizeSecond) {
                b = CustomHtml.getBoldTag(b);
            }
            return a + " - " + b;
        }
    }

    public static String getDateTimeToString(Context context, DateTime datetime) {
        return getDateTimeToString(context, datetime, true);
    }

    public static String getDateTimeToString(Context context, DateTime datetime, boolean useNames) {
        return getDateToString(context, datetime, useNames) + ", " + getTimeToString(context, datetime);
    }

    /**
     * Whole seconds are split into hours, leftover minutes and leftover seconds; 3725 seconds
     * gives 1, 2 and 5.
     */
    public static int getDurationHours(Duration d) {
        return (int)(d.getStandardSeconds() / 3600);
    }

    public static int getDurationMinutesPart(Duration d) {
        return (int)((d.getStandardSeconds() % 3600) / 60);
    }

    public static int getDurationSecondsPart(Duration d) {
        return (int)((d.getStandardSeconds() % 60));
    }

    public static String getDurationToString(Context context, Duration d, boolean showSeconds) {
        int hours = getDurationHours(d);
        int minutes = getDurationMinutesPart(d);
        int seconds = getDurationSecondsPart(d);

        String s = "";
        if (hours != 0) {
            s += hours + " " + context.getString(R$string.hour_abbrev);
        }
        // With seconds hidden, a duration under one minute still prints zero minutes rather than
        // an empty string.
        if (minutes != 0 || (!showSeconds && d.getStandardMinutes() == 0)) {
            if (!s.equals("")) s += ", ";
            s += minutes + " " + context.getString(R$string.minute_abbrev);
        }

        // Seconds appear only for durations under ten minutes, and zero seconds is printed only
        // when the whole duration is under a minute; 3725 seconds therefore gives just the hour
        // and minute parts.
        if (showSeconds && d.getStandardMinutes() < 10 && (seconds != 0 || d.getStandardSeconds() < 60)) {
            if (!s.equals("")) s += ", ";
            s += seconds + " " + context.getString(R$string.second_abbrev);
        }
        return s;
    }

    /**
     * Mode 0 keeps the seconds, mode 1 rounds any partial minute up and mode 2 drops it; 125
     * seconds gives 3 minutes in mode 1 and 2 minutes in mode 2, and any other mode throws.
     */
    public static String getDurationMinutesToString(Context context, Duration d, int mode) {
        int minutes = (int)d.getStandardMinutes();
        int seconds = getDurationSecondsPart(d);

        if (mode == 0) {
        } else if (mode == 1) {
            if (seconds > 0) {
                minutes++; // round up to a whole minute
            }
            seconds = 0;
        } else if (mode == 2) {
            seconds = 0;
        } else {
            throw new RuntimeException("Not implemented");
        }

        return getDurationMinutesToString(context, minutes, seconds);
    }

    public static String getDurationMinutesToString(Context context, int minutes, int seconds) {
        // A whole number of minutes uses the plural resource so the word agrees with the count.
        if (seconds == 0) {
            return minutes + " " + context.getResources().getQuantityString(R$plurals.minute_long, minutes, minutes);
        } else {
            String s = "";
            if (minutes != 0) {
                s += minutes + " " + context.getString(R$string.minute_abbrev);
            }

            // The seconds part is added only when fewer than ten minutes are shown.
            if (minutes < 10) {
                s += ", " + seconds + context.getString(R$string.second_abbrev);
            }
            return s;
        }
    }

    /**
     * A time up to one minute in the past reads as now, a future time under six hours reads as a
     * relative duration without seconds, and anything else falls back to the named or formatted
     * date.
     */
    public static String getTimeToDepartureString(Context context, DateTime datetime) {
        DateTime now = new DateTime();
        Duration timeToGo = new Duration(now, datetime);

        if (timeToGo.getStandardSeconds() > -60 && timeToGo.getStandardSeconds() <= 0) {
            return context.getString(R$string.now);
        } else if (datetime.isAfter(now) && timeToGo.getStandardSeconds() < 6 * 3600) {
            // Under a minute ahead gets its own phrase, because the duration formatter would print
            // zero minutes.
            if (timeToGo.getStandardSeconds() > 0 && timeToGo.getStandardSeconds() < 60)
                return context.getString(R$string.in_less_than_minute);
            return context.getString(R$string.in_time) + "  " + getDurationToString(context, timeToGo, false);
        } else {
            return getDateToString(context, datetime);
        }
    }

    public static String getDistanceToString(Context context, int distanceInMeters) {
        if (context.getResources().getBoolean(R$bool.units_metric)) {
            // Five kilometres or more, or any nonzero whole kilometre, is shown as truncated
            // integer kilometres, so 7800 m gives 7 km; 1000 to 4999 m gets one decimal, so 2340 m
            // gives 2.3 km.
            if (distanceInMeters >= 5 * 1000 || distanceInMeters % 1000 == 0 && distanceInMeters != 0) {
                return Integer.toString(distanceInMeters / 1000) + " " + context.getString(R$string.km_abbrev);
            } else if (distanceInMeters >= 1000) {
                return new DecimalFormat("0.0").format(((double)distanceInMeters) / 1000.0) + " " + context.getString(R$string.km_abbrev);
            } else {
                return Integer.toString(distanceInMeters) + " " + context.getString(R$string.meter_abbrev);
            }
        } else {
            // The result is in thousandths of a mile, as the later division by 1000 shows; 1609 m
            // rounds to 1000 and prints 1 mi.
            int distanceInMiles = (int)Math.round(((double)distanceInMeters) * 0.621371192);
            if (distanceInMiles > 5 * 1000 || distanceInMiles % 1000 == 0 && distanceInMiles != 0) {
                return Integer.toString(distanceInMiles / 1000) + " " + context.getString(R$string.mi_abbrev);
            } else if (distanceInMiles >= 100) {
                return new DecimalFormat("0.0").format(((double)distanceInMiles) / 1000.0) + " " + context.getString(R$string.mi_abbrev);
            } else {
                return (int)Math.round(((double)distanceInMeters) * 3.28083990) + " " + context.getString(R$string.ft_abbrev);
            }
        }
    }

    /**
     * A negative duration or a negative distance leaves that part out; when both are shown they
     * are separated by a comma and three hard spaces.
     */
    public static String getDurationDistanceString(Context context, Duration duration, int distanceInMeters, boolean includeSeconds) {
        StringBuilder sb = new StringBuilder();
        if (duration.getMillis() >= 0)
            sb.append(getDurationToString(context, duration, includeSeconds));

        if (distanceInMeters >= 0) {
            if (sb.length() > 0) {
                sb.append(",");
                sb.append(CustomHtml.getHardSpaces2(3));
            }
            sb.append(getDistanceToString(context, distanceInMeters));
        }

        return sb.toString();
    }

    public static String getTransferStringHtml(Context context, CmnFindJourneysAlg$FjTransfer transfer, boolean showInPlace, boolean showOutPlace) {
        if (transfer == null)
            return "";

        StringBuilder transferSb = new StringBuilder();
        // A positive, accurate walking distance makes the place names go on their own lines before
        // and after the arrows.
        boolean isSpecificDistance = transfer.getDistance() > 0 && transfer.getIsAccurate();

        if (showInPlace) {
            transferSb.append(CustomHtml.getBoldTag(transfer.getInPlace().getName(GlobalContextBaseCommon.get())) + (isSpecificDistance ? "<BR />" : "") + " \u2192 ");
        }

        // The transfer time is rounded up to whole minutes (mode 1).
        transferSb.append(context.getString(R$string.transfer) + " " + TimeAndDistanceUtils.getDurationMinutesToString(context, transfer.getTimeSpan(), 1));

        if (showOutPlace) {
            transferSb.append((isSpecificDistance ? "<BR />" : "") + " \u2192 " + CustomHtml.getBoldTag(transfer.getOutPlace().getName(GlobalContextBaseCommon.get())));
        }

        return transferSb.toString();
    }

    public static String getTotalDurationDistanceTransferString(GlobalContextBaseCommon gc, Duration totalDuration, int totalDistance, Duration transfersDuration) {
        String normalDurationStr = TimeAndDistanceUtils.getDurationDistanceString(gc.getAndroidContext(), totalDuration, totalDistance, true);

        // Transfer time under one second is left out entirely.
        if (transfersDuration.getStandardSeconds() < 1) {
            return normalDurationStr;
        }

        return normalDurationStr + ", " + gc.getAndroidContext().getString(R$string.transfers_cca).toLowerCase() + " " + TimeAndDistanceUtils.getDurationMinutesToString(gc.getAndroidContext(), transfersDuration, 1);
    }

    public static String getMegabytesProgress(Context context, int downloadedBytes, int totalBytes) {
        return getMegabytesString(context, downloadedBytes, false) + "/" + getMegabytesString(context, totalBytes, true);
    }

    /**
     * Bytes are divided by 1048576 and shown with two decimals, so 5242880 gives 5.00; the
     * progress string puts the unit only after the total.
     */
    public static String getMegabytesString(Context context, int bytes, boolean usePostfix) {
        StringBuilder result = new StringBuilder();
        result.append(twoDigitsAfterDecPoint.format((double) bytes / (double)(1024 * 1024)));
        if (usePostfix)
            result.append(" " + context.getString(R$string.megabyte_abbrev));
        return result.toString();
    }
}
