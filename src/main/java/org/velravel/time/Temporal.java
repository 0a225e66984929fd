/*
 * Holds a date range whose start and end may be the same instant. parse reads "start/end" or a
 * single date through Misc.parseDate, and toString writes the same shape back with
 * Misc.formatDate. The span in milliseconds is cached in delay on first use, and both setters
 * clear it so the next getDelay recomputes it. containsDayOfWeek and toLocalizedString only read
 * the stored dates.
 */
package org.velravel.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.velravel.util.Misc;

public class Temporal {
	Date start;
	Date end;

	public Temporal(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

    public
    Date getStart() {
        return start;
    }

    public
    Date getEnd() {
        return end;
    }


	public static
	Temporal parse(String temporal) {
		Date start = null;
		Date end = null;
		// Only the first '/' splits, so in "a/b/c" the end part passed to Misc.parseDate is "b/c".
		int middle = temporal.indexOf('/');
		if (middle >= 0) {
			String startPart = temporal.substring(0, middle);
			String endPart = temporal.substring(middle+1);
			start = Misc.parseDate(startPart);
			end = Misc.parseDate(endPart);
		} else {
			// Without a '/', one Date serves as both ends, giving a zero span.
			start = end = Misc.parseDate(temporal);
		}
		// A null from either parse makes the whole result null instead of a half-open range.
		if (start == null || end == null)
			return null;
		return new Temporal(start, end);
	}

	public
	void setStart(Date start) {
		this.start = start;
		delay = null;
	}
	public
	void setEnd(Date end) {
		this.end = end;
		delay = null;
	}

	
    @Override
    public String toString() {
        return Misc.formatDate(start) +"/"+ Misc.formatDate(end);
    }

	/**
	 * Boxed so that null can mean not yet computed; setStart and setEnd reset it.
	 */
	Long delay = null;

	public
	long getDelay() {
		if (delay == null)
			delay = end.getTime() - start.getTime();
		return delay;
	}



	public
	boolean containsDayOfWeek(int day) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(start);
		int startDOW = cal.get(Calendar.DAY_OF_WEEK);
		cal.setTime(end);
		int endDOW = cal.get(Calendar.DAY_OF_WEEK);
		long delay = getDelay();
		// The constant is one week in milliseconds, 604,800,000, which still fits in an int; a
		// span that long covers every weekday.
		if (delay >= 1000*60*60*24*7)
			return true;
		// Calendar numbers days 1 (Sunday) to 7, so Tuesday(3) to Thursday(5) matches any day from
		// 3 to 5.
		if (startDOW <= endDOW)
			return startDOW <= day && day <= endDOW;
		// For a range wrapping past Saturday, such as Friday(6) to Monday(2), Saturday(7) passes
		// 6<=7<=9 and Sunday(1) passes 6<=8 and 1<=2.
		return (startDOW <= day && day <= endDOW + 7)
		|| (startDOW <= day + 7 && day <= endDOW);
	}


	public String toLocalizedString(String tz, String locale) {

            TimeZone userTimezone = TimeZone.getTimeZone(tz);
            Locale userLocale = new Locale(locale);

            try {
                if ((userTimezone == null) ||(userLocale == null)) return "";

                Calendar startDate = Calendar.getInstance(userTimezone, userLocale);
                startDate.setTime(getStart());
                Calendar endDate = Calendar.getInstance(userTimezone, userLocale);
                endDate.setTime(getEnd());

                SimpleDateFormat dayOnly = new SimpleDateFormat("d", userLocale);
                SimpleDateFormat monthOnly = new SimpleDateFormat("d MMM", userLocale);
                SimpleDateFormat wholeDate = new SimpleDateFormat("d MMM yyyy", userLocale);


                SimpleDateFormat fromFormat = wholeDate;
                SimpleDateFormat toFormat = wholeDate;
                // The start drops parts it shares with the end: same month prints only its day,
                // same year adds the month, and the same day leaves fromFormat null so only the
                // end is printed after "Le ".
                if (startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)) {
                    if (startDate.get(Calendar.MONTH) == endDate.get(Calendar.MONTH)) {
                        if (startDate.get(Calendar.DAY_OF_MONTH) == endDate.get(Calendar.DAY_OF_MONTH)) {
                            fromFormat = null;
                        } else {
                            fromFormat = dayOnly;
                        }
                    } else {
                        fromFormat = monthOnly;
                    }
                }

                StringBuffer result = new StringBuffer();
                if (fromFormat != null) {
                    result.append("Du ");
                    result.append(fromFormat.format(startDate.getTime()));
                    result.append(" au ");
                    result.append(toFormat.format(endDate.getTime()));
                } else {
                    result.append("Le ");
                    result.append(toFormat.format(endDate.getTime()));
                }

                return result.toString();

		    } catch (Exception e) {return "";}

	}
		

}
