/*
 * Checks timezone switching and French period formatting in Misc.
 */
package org.velravel.tests;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;
import org.velravel.util.Misc;

public class MiscTest {

	@Test
	public void timezoneSwitch() {
		TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
		TimeZone la = TimeZone.getTimeZone("America/Los_Angeles");
		// Fixes the default locale so the result does not depend on the machine's setting.
		Locale.setDefault(Locale.US);
		Calendar t = Calendar.getInstance(paris);

		t.setTime(Misc.parseDate("2011-12-31T23:59:01Z"));
		Calendar laTime = Misc.switchTimezone(t, la, Locale.FRANCE);
		System.out.println("Time in Paris " + Misc.formatDateRFC822(t));
		System.out.println("Time in LA " + Misc.formatDateRFC822(laTime));
		// 23:59:01 UTC is 15:59:01 in Los Angeles, which is eight hours behind UTC in winter.
		Assert.assertEquals("Sat, 31 Dec 2011 15:59:01 PST", Misc.formatDateRFC822(laTime));

	}

	@Test
	public void localizedDates() {
		String[] inputs = {
				"2011-12-31T20:59:00Z/2012-01-01T04:00:00Z",
				"2011-12-31T23:59:00Z/2012-01-01T04:00:00Z",
				"2012-01-01T03:00:00Z/2012-01-01T04:00:00Z" };

		// In Paris (UTC+1) the first range runs from 21:59 on Dec 31 to 05:00 on Jan 1, so it
		// crosses a day. The other two ranges both start and end on Jan 1.
		String[] expected = { "Du 31 déc. 2011 au 1er janv. 2012",

		"Le dimanche 1er janvier 2012", "Le dimanche 1er janvier 2012" };

		String results[] = new String[inputs.length];

		for (int i = 0; i < inputs.length; ++i) {
			String timezone = "Europe/Paris";

			String locale = "fr";
			String period = Misc.localizedTemporalPeriod(inputs[i], timezone,
					locale);
			results[i] = period;
		}

		Assert.assertArrayEquals(expected, results);
	}

}
