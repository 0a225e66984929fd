/*
 * Static helpers shared by the package: hashing and HMAC of strings into hex or other radix text,
 * ISO and RFC 822 date formatting and parsing, age and coordinate conversion, locale parsing and
 * random values. Most date methods pass through parseDate and formatDate, which both work in UTC,
 * so a string written by formatDate can be parsed back and reformatted, as dateAdd does. Each
 * string hash ends in digest2String, which turns digest bytes into digits of a chosen radix. Apart
 * from the logger, no method keeps state between calls.
 */
package org.velravel.util;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.velravel.time.Temporal;

public class Misc {

    /**
     * Used by dateAdd for an unknown unit and by ageNowYMD.
     */
    private static Logger logger = Logger.getLogger(Misc.class);

    public static String md5OfString(String utf8input) {
	return hash(utf8input, "MD5");
    }

    public static String md5(String utf8input) {
	return hash(utf8input, "MD5");
    }

    public static String md5hex36(String utf8input) {
	return hash(utf8input, "MD5", 36);
    }

    public static String sha256(String utf8input) {
	return hash(utf8input, "SHA-256");
    }
    
    /**
     * Encodes the input as UTF-8, digests it with the named JDK algorithm and renders the bytes in
     * the given radix; an unknown algorithm or charset is rethrown unchecked as RuntimeException.
     */
    static String hash(String utf8input, String algo, int radix) {
	try {
	    MessageDigest md = MessageDigest.getInstance(algo);
	    md.reset();
	    byte[] messageDigest = md.digest(utf8input.getBytes("UTF-8"));
	    return digest2String(messageDigest, radix);
	} catch (UnsupportedEncodingException e) {
	    throw new RuntimeException(e);
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e);
	}
    }

    static String hash(String utf8input, String algo) {
	return hash(utf8input, algo, 16);
    }

    /**
     * Key and input bytes come from the platform default charset, unlike hash, which uses UTF-8;
     * the 32-byte MAC is returned as 64 lowercase hex digits.
     */
    public static String hmac_sha256(String utf8input, String key) throws InvalidKeyException {
	try {
	    Mac hmac = Mac.getInstance("HmacSHA256");
	    Key hMacKey = new SecretKeySpec(key.getBytes(), "SHA-256");
	    hmac.init(hMacKey);
	    hmac.update(utf8input.getBytes());
	    return digest2String(hmac.doFinal());
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e);
	}
    }
    
    public static String digest2String(byte[] messageDigest) {
	return digest2String(messageDigest, 16);
    }

    /**
     * The bytes are read as one unsigned number, so leading zero bytes vanish from toString; for
     * radix 16 they are restored by padding to two digits per byte, e.g. {0x00, 0x0f} gives 15,
     * then "f", then "000f". Other radixes get one leading "0" only when the digit count is odd.
     */
    public static String digest2String(byte[] messageDigest, int radix) {
	BigInteger number = new BigInteger(1, messageDigest);

	String md5 = number.toString(radix);

	if (radix == 16) // two digits a byte, leading zeros kept
	    return StringUtils.leftPad(md5, messageDigest.length * 2, '0');
	if (md5.length() % 2 != 0)
	    return "0" + md5;
	else
	    return md5;
    }

    /**
     * Keys are sorted first so the digest does not depend on the iteration order of the Properties
     * table; each key is followed directly by its value with no separator. Every key must be a
     * String, or toArray throws ArrayStoreException.
     */
    public static String md5(Properties specs) {
	String[] keys = specs.keySet().toArray(new String[0]);

	Arrays.sort(keys);

	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < keys.length; i++) {
	    buffer.append(keys[i]);
	    buffer.append(specs.get(keys[i]));
	}

	return md5(buffer.toString());
    }

    /**
     * Encodes with the platform default charset, not UTF-8.
     */
    public static String base64(String filename) {
	return Base64.encodeBase64String(filename.getBytes());
    }

    public static String uuid() {
	return UUID.randomUUID().toString();
    }

    /**
     * Cuts at maxLength, then backs off to the last space only if that space lies past two thirds
     * of the cut; e.g. "hello big world" with "12" cuts to "hello big wo", whose last space is at
     * 9, and 27 > 24, so "hello big" is returned. With no space (index -1) the hard cut stays. A
     * non-numeric limit throws NumberFormatException.
     */
    public static String limitStringLength(String input, String maxLengthStr) {
	int maxLength = Integer.parseInt(maxLengthStr);
	if (input.length() > maxLength) {
	    String trimmed = input.substring(0, maxLength);
	    int lastSpace = trimmed.lastIndexOf(' ');
	    if (3 * lastSpace > 2 * maxLength) {
		trimmed = trimmed.substring(0, lastSpace);
	    }
	    return trimmed;
	}
	return input;
    }

    /**
     * NFD splits a letter such as é into e plus a combining accent, and the regex then strips the
     * combining marks, leaving e.
     */
    public static String deAccent(String str) {
	String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
	Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    /**
     * Only the unit "day" is applied; any other unit is logged and the same instant is returned,
     * reformatted by formatDate.
     */
    public static String dateAdd(String date, int amount, String unit) {
	Date d = parseDate(date);
	Calendar cal = Calendar.getInstance();
	cal.setTime(d);
	if ("day".equals(unit)) {
	    cal.add(Calendar.DATE, amount);
	} else {
	    logger.warn("Unknown date unit '" + unit + "'");
	}

	return formatDate(cal.getTime());
    }

    /**
     * Plain lexicographic comparison; for strings from formatDate or formatDateOnly this matches
     * time order because their fields are fixed width, in UTC and most significant first.
     */
    public static boolean lt(String first, String second) {
	return first.compareTo(second) < 0;
    }

    public static boolean lte(String first, String second) {
	return first.compareTo(second) <= 0;
    }

    public static String formatTimestamp(Date d) {
	// compact GMT timestamp with milliseconds
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S");
	isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	return isoDateFormat.format(d);
    }

    public static String formatDateOnly(Date d) {

	// convert to ISO date
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	
	String formattedDate = isoDateFormat.format(d);
	
	return formattedDate;
    }
  
    public static String formatDateTime(DateTime d) {
	return formatDate(d.toDate());
    }

    public static String formatDate(Date d) {

	// convert to ISO datetime
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	
	String formattedDate = isoDateFormat.format(d);
	
	return formattedDate;
   
    }

    /**
     * Both ends are written in UTC by formatDate and joined by a slash, the ISO 8601 interval
     * form.
     */
    public static String formatInterval(Interval temporal) {
	return formatDateTime(temporal.getStart()) + "/" + formatDateTime(temporal.getEnd());
    }

	
    public static String now() {
	return formatDate(new Date());
    }

    public static String currentMillis() {
		return ""+System.currentTimeMillis();
		}

    /**
     * The day is taken in UTC, so near midnight it can differ from the local calendar day.
     */
    public static String today() {
	return formatDateOnly(new Date());
    }

    public static String formatDate(Date d, String pattern) {

	// format with the given pattern in UTC
	SimpleDateFormat isoDateFormat = new SimpleDateFormat(pattern);
	isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

	String formattedDate = isoDateFormat.format(d);

	return formattedDate;
    }
    
    /**
     * setCalendar makes the output use the calendar's time zone, so the zone name follows c; the
     * Date overload below uses the JVM default zone instead.
     */
    public static String formatDateRFC822(Calendar c){
 
	SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	rfc822DateFormat.setCalendar(c);
	String formattedDate = rfc822DateFormat.format(c.getTime());

	return formattedDate;
    }
    
    public static String formatDateRFC822(Date d) {
	
	SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	String formattedDate = rfc822DateFormat.format(d);

	return formattedDate;
    }


    /**
     * Parses as UTC but formats in the JVM default time zone, so the day shown can differ from the
     * UTC day.
     */
    public static String localizedDate(String date) {
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	String formattedDate = isoDateFormat.format(parseDate(date));
	return formattedDate;
    }

    /**
     * Parsing stops after the seconds field and ignores trailing text, so the "Z" written by
     * formatDate is accepted. Input is read as UTC; on failure the stack trace is printed and null
     * is returned.
     */
    public static Date parseDate(String s) {
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	isoDateFormat.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
	try {
	    return isoDateFormat.parse(s);
	} catch (ParseException e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * The source is read as a UTC instant, then that same instant is viewed through a calendar in
     * tz.
     */
    public static Calendar parseCalendarDate(String source, TimeZone tz, Locale locale) {

	Date gmtDate = parseDate(source);
	Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), locale);
	gmtCalendar.setTime(gmtDate);

	return switchTimezone(gmtCalendar, tz, locale);

    }

    /**
     * Only the instant is carried over; field values such as hour and day are recomputed in the
     * target zone.
     */
    public static Calendar switchTimezone(Calendar sourceCal, TimeZone targetTz, Locale locale) {

	Date date = sourceCal.getTime();
	Calendar targetCal = Calendar.getInstance(targetTz, locale);
	targetCal.setTime(date);

	return targetCal;
    }

    public static Temporal parseTemporal(String temporal) {

	return Temporal.parse(temporal);

    }

    public static String localizedTemporalPeriod(String temporal, String tz, String locale) {
	return Time.localizedTemporalPeriod(temporal, tz, locale);
    }

    /**
     * Returns the parsed time as a UTC ISO string, or null after printing the stack trace when the
     * text does not match.
     */
    public static String longDateToIso(String s) {
	// e.g. Tue, 28 Feb 2012 15:21:00 +0000

	SimpleDateFormat longDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	try {
	    return formatDate(longDateFormat.parse(s));
	} catch (ParseException e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Locale.US fixes the decimal point and digits whatever the JVM default locale is.
     */
    public static String formatString(String format, Object... args){
	StringBuilder sb = new StringBuilder();
	Formatter formatter = new Formatter(sb, Locale.US);
	formatter.format(format, args);
	formatter.close();
	return sb.toString();
    }

    public static String formatInteger(String format, int value){
	return formatString(format, value);
    }
    
    public static String formatInteger(String format, Integer value){
	return formatString(format, value);
    }


    //this method converts the location reference, latitude and longitude values into a decimal geographic location format
    public static String formatLocation(String latRef, String lat, String longRef, String longi){
	// Each of lat and longi is read as three comma-separated fractions num/den for degrees,
	// minutes and seconds; e.g. lat "40/1,26/1,4680/100" with ref "N" gives 40 + 26/60 + 46.8/3600
	// ≈ 40.44633. "S" and "W" prefix a minus sign; any other ref leaves the value positive.
	String res = "";
	if (latRef.equals("S")){res = res + "-";}
	String[] latitude = lat.split(",");
	float[] latitudeArray = new float[3];
	
	for (int i=0; i < latitude.length; i++){
	    String s = latitude[i];
	    String[] ss = s.split("/");
	    latitudeArray[i] = Float.parseFloat(ss[0]) / Float.parseFloat(ss[1]);
	}
	float decLat = latitudeArray[0] + latitudeArray[1]/60 + latitudeArray[2]/3600;
	res = res + Float.toString(decLat) + ",";
	
	if (longRef.equals("W")){res = res + "-";}
	String[] longitude = longi.split(",");
	float[] longitudeArray = new float[3];
	
	for (int i=0; i < longitude.length; i++){
	    String s = longitude[i];
	    String[] ss = s.split("/");
	    longitudeArray[i] = Float.parseFloat(ss[0]) / Float.parseFloat(ss[1]);
	}
	float decLong = longitudeArray[0] + longitudeArray[1]/60 + longitudeArray[2]/3600;
	res = res + Float.toString(decLong);
	return res;
	
    }

    
    //this method calculates the age from a given birth date and the current date, and returns it in y-m-d format
    public static String ageNowYMD(String date){
	
	// An empty string yields "" without parsing; a date that parseDate cannot read comes back
	// null, and the helper then returns "".
	Date parsed = null;
	if (!date.equals("")){
	    try {
		parsed = parseDate(date);
	    } catch (Exception e) {
		logger.error(e);
		return "";
	    }

	    Date now = new Date();
	    return ageYMD(parsed, now);
	}
	else {
	    return "";
	}
    }
    
    
    //this method calculates the age from given start and end dates
    public static String ageYMD(String startDate, String endDate){
	
    Date start = null;
	Date end = null;
	// If either string is empty both dates stay null and the helper returns "".
	if (!startDate.equals("") && !endDate.equals("")){
	    start = parseDate(startDate);
	    end = parseDate(endDate);
	}
	return ageYMD(start, end);
    }   
    

    //helper method for the ageNowYMD and ageYMD methods
    private static String ageYMD(Date start, Date end){
	
	// Joda's default period type splits the span into years, months, weeks and days, so weeks are
	// folded back into days; e.g. 2000-01-01 to 2000-02-17 is 1 month, 2 weeks and 2 days,
	// returned as "0y 1m 16d". Both instants are taken in the JVM default zone.
	if (start != null && end != null){
	 
	    DateTime startTime = new DateTime(start.getTime());
	    DateTime endTime = new DateTime(end.getTime());

	    Period period = new Period(startTime, endTime);
	    
	    int years = period.getYears();
	    int months = period.getMonths();
	    int days = period.getWeeks()*7 + period.getDays();
	    
	    return years + "y " + months + "m " + days + "d"; 
	}
	else {
	    return "";
	}
    }


    
    
    /**
     * Looks up the resource on the current thread's context class loader; a missing resource
     * raises ResourceNotFoundException instead of returning null. The caller must close the
     * stream.
     */
    public static InputStream getResourceStream(String resource) throws ResourceNotFoundException {

	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	InputStream stream = cl.getResourceAsStream(resource);
	if (stream == null) {
	    throw new ResourceNotFoundException(resource);
	}
	return stream;
    }

    public static String generateSponsorToken() {

	Random r = new SecureRandom();
	// Generate a 6 digit integer 100000 <=number<=999999
	int token = r.nextInt(900000) + 100000;

	return Integer.toString(token);
    }

    /**
     * Both ends are reachable because the scaled value is rounded, e.g. start 0 and end 2: r below
     * 0.25 gives 0, below 0.75 gives 1, the rest gives 2, so each end has half the weight of an
     * inner value.
     */
    public static long randomBetween(long start, long end) {

	double r = Math.random();
	long diff = end - start;

	return start + Math.round(r * diff);

    }

    /**
     * "en-us" becomes language en, country US; a string without a hyphen, or whose hyphen comes
     * first, is used whole as the language.
     */
    public static Locale parseLocale(String localeString) {
		int idx = localeString.indexOf("-");
		String languagePrefix = idx > 0 ? localeString.substring(0, idx) : localeString;
		String countryPrefix = idx > 0 ? localeString.substring(idx + 1).toUpperCase() : null;
		Locale locale = null;
		if (countryPrefix != null) {
			locale = new Locale(languagePrefix, countryPrefix);
		} else {
			locale = new Locale(languagePrefix);
		}
		return locale;
	}

	/**
	 * File.lastModified returns 0 for a missing file, which formats as 1970-01-01T00:00:00Z.
	 */
	public static String modifiedDate(String file) {
		File f = new File(file);
		return formatDate(new Date(f.lastModified()));
	}
    
    
}
