package org.velravel.ns;

public class EXIF
{
    public static final String PREFIX = "exif";
    public static final String XMLNS  = "http://velravel.org/ns/exif/";

    /**
     * EXIF tags read from the images, by their EXIF names
     */
    public static class Attributes
    {
        public static final String DateTimeOriginal = "DateTimeOriginal";
        public static final String GPSLatitudeRef   = "GPSLatitudeRef";
        public static final String GPSLatitude      = "GPSLatitude";
        public static final String GPSLongitudeRef  = "GPSLongitudeRef";
        public static final String GPSLongitude     = "GPSLongitude";
    }

    /**
     * Normalize a raw EXIF value: dates ("yyyy:MM:dd HH:mm:ss") become ISO dates
     * ("yyyy-MM-ddTHH:mm:ss"), other values are trimmed
     */
    public static String normalize(String attribute, String rawValue)
    {
        String value = rawValue.trim();
        if (attribute.startsWith("DateTime") && value.matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}"))
            return value.substring(0, 10).replace(':', '-') + "T" + value.substring(11);
        return value;
    }
}
