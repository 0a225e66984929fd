/*
 * Builds English text for an interval from its start and end DateTime, with month and weekday
 * names taken from the locale stored by init and ordinal day suffixes from dayEN. init must run
 * first to set that locale.
 */
package org.velravel.time.formatters;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

public class IntervalFormatter_EN extends IntervalFormatter {

    Locale locale;
    DateTimeZone tz;

    public void init(DateTimeZone tz, Locale locale) {
        this.locale = locale;
        this.tz = tz;
    }

    private String dayEN(DateTime dt) {
        int d = dt.get(DateTimeFieldType.dayOfMonth());
        int dm = d % 10;
        String suffix = "th";
        // Days 11, 12 and 13 keep "th"; otherwise the last digit decides, so 22 gives dm 2 and
        // "22nd", 23 gives "23rd", and 12 stays "12th".
        if (d != 11 && d != 12 && d != 13) {
            if (dm == 1) suffix = "st";
            else if (dm == 2) suffix = "nd";
            else if (dm == 3) suffix = "rd";
        }
        return dt.dayOfMonth().getAsText(locale) + suffix;
    }

    public String formatIntervalSameDay(Interval temporal) {
        DateTime dt = temporal.getStart();
        return dt.dayOfWeek().getAsText(locale) + " " + dt.monthOfYear().getAsText(locale) + " " + dayEN(dt) + " " + dt.getYear();
    }


    public String formatIntervalSameMonth(Interval temporal) {
        DateTime dts = temporal.getStart();
        DateTime dte = temporal.getEnd();
        // Only the start's month and the end's year appear, so the text is right only when both
        // ends share month and year; days 3 and 21 give "<month> 3rd to 21st <year>".
        return dts.monthOfYear().getAsText(locale) + " " + dayEN(dts) + " to " + dayEN(dte) + " " + dte.getYear();

    }

    public String formatIntervalSameYear(Interval temporal) {
        DateTime dts = temporal.getStart();
        DateTime dte = temporal.getEnd();
        return dts.monthOfYear().getAsText(locale) + " " + dayEN(dts) + " to " + dte.monthOfYear().getAsText(locale) + " " + dayEN(dte) + " " + dte.getYear();
    }

    public String formatIntervalNothingCommon(Interval temporal) {
        DateTime dts = temporal.getStart();
        DateTime dte = temporal.getEnd();
        // Short month names and both years appear, since neither is taken as shared.
        return dts.monthOfYear().getAsShortText(locale) + " " + dayEN(dts) + " " + dts.getYear() + " to " + dte.monthOfYear().getAsShortText(locale) + " " + dayEN(dte) + " " + dte.getYear();
    }
}
