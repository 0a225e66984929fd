/*
 * Formats an ISO interval string as localized text in the given zone. The coarsest calendar unit
 * that start and end share picks one of four formatter methods. Any failure returns null.
 */
package org.velravel.util;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.chrono.ISOChronology;
import org.velravel.time.formatters.IntervalFormatter;
import org.velravel.time.formatters.LocalizedFormatter;

public class Time {
	
	static DateTimeFieldType YEAR = DateTimeFieldType.year();
	static DateTimeFieldType MONTH = DateTimeFieldType.monthOfYear();
	/**
	 * Day of year, not of month; it is only compared once year and month match, so equal values
	 * mean the same date.
	 */
	static DateTimeFieldType DAY = DateTimeFieldType.dayOfYear();
	
	public static String localizedTemporalPeriod(String temporal, String tz, String localeString) {
		Locale locale = Misc.parseLocale(localeString);
		try {
			// first try to parse the temporal argument
			Interval interval = Interval.parse(temporal).withChronology(ISOChronology.getInstance(DateTimeZone.forID(tz)));
			// Start and end carry the zone tz, so the comparisons below use that zone's local
			// dates.
			DateTime start = interval.getStart();
			DateTime end = interval.getEnd();
			IntervalFormatter formatter = LocalizedFormatter.createInstance(tz, locale);
			String formattedInterval = "";
			// Example: 2020-03-01/2020-04-02 shares the year but not the month, so it goes to
			// formatIntervalSameYear.
			if (start.get(YEAR)==end.get(YEAR)) {
				if (start.get(MONTH)==end.get(MONTH)) {
					if (start.get(DAY)==end.get(DAY)) {
						formattedInterval = formatter.formatIntervalSameDay(interval);
					}
					else {
						formattedInterval = formatter.formatIntervalSameMonth(interval);
					}
				}
				else {
					formattedInterval = formatter.formatIntervalSameYear(interval);
				}
			}
			else {
				formattedInterval = formatter.formatIntervalNothingCommon(interval);
			}
			
			return formattedInterval;
		} catch (Exception e) {
			return null;
		} 
		
	}

}
