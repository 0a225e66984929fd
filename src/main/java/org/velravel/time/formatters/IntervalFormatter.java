/*
 * Base type for language-specific interval formatters: callers init with a zone and locale, then
 * call one of four formatting methods.
 */
package org.velravel.time.formatters;

import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

public abstract class IntervalFormatter {

    public void init(String tzStr, Locale locale) {
        // Joda's forID throws IllegalArgumentException for an unknown ID.
        DateTimeZone tz = DateTimeZone.forID(tzStr);
        this.init(tz, locale);
    }

    public abstract void init(DateTimeZone tz, Locale locale);

    public abstract String formatIntervalSameDay(Interval temporal);
    public abstract String formatIntervalSameMonth(Interval temporal);
    public abstract String formatIntervalSameYear(Interval temporal);
    public abstract String formatIntervalNothingCommon(Interval temporal);



}
