/*
 * Picks the French formatter when the locale's language is "fr" and English otherwise, then
 * initialises it with the zone ID and locale.
 */
package org.velravel.time.formatters;

import java.util.Locale;

/**
 * A Localized Builder
 */

public class LocalizedFormatter {

    public
    static IntervalFormatter createInstance(String tz, Locale locale) {
        IntervalFormatter lb = null;
        if ("fr".equals(locale.getLanguage()))
            lb = new IntervalFormatter_FR();
        else lb = new IntervalFormatter_EN();

        lb.init(tz, locale);
        return lb;
    }

}
