/*
 * Builds French interval text from the interval's start and end, with names from the locale set by
 * init and the first day of a month written "1er".
 */
package org.velravel.time.formatters;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

public class IntervalFormatter_FR extends IntervalFormatter {

    Locale locale;
    DateTimeZone tz;

    public void init(DateTimeZone tz, Locale locale) {
        this.locale = locale;
        this.tz = tz;
    }

    private String jour(DateTime dt) {
        int j = dt.get(DateTimeFieldType.dayOfMonth());
        // Day 1 is the only ordinal; day 15 returns the locale's plain text for 15.
        if (j == 1) return "1er";
        return dt.dayOfMonth().getAsText(locale);
    }

    public String formatIntervalSameDay(Interval temporal) {
        DateTime dt = temporal.getStart();
        return "Le " + dt.dayOfWeek().getAsText(locale) + " " + jour(dt) + " " + dt.monthOfYear().getAsText(locale) + " " + dt.getYear();
    }


    public String formatIntervalSameMonth(Interval temporal) {
        DateTime dts = temporal.getStart();
        DateTime dte = temporal.getEnd();
        // Month and year come from the end only, so days 1 and 9 give "Du 1er au 9 <month>
        // <year>".
        return "Du " + jour(dts) + " au " + jour(dte) + " " + dte.monthOfYear().getAsText(locale) + " " + dte.getYear();
    }

    public String formatIntervalSameYear(Interval temporal) {
        DateTime dts = temporal.getStart();
        DateTime dte = temporal.getEnd();
        return "Du " + jour(dts) + " " + dts.monthOfYear().getAsText(locale) + " au " + jour(dte) + " " + dte.monthOfYear().getAsText(locale) + " " + dte.getYear();
    }

    public String formatIntervalNothingCommon(Interval temporal) {
        DateTime dts = temporal.getStart();
        DateTime dte = temporal.getEnd();
        // Each end carries its own short month and year, since the ends may differ in both.
        return "Du " + jour(dts) + " " + dts.monthOfYear().getAsShortText(locale) + " " + dts.getYear() + " au " + jour(dte) + " " + dte.monthOfYear().getAsShortText(locale) + " " + dte.getYear();
    }

}
