/*
 * Supplies the weather vocabulary's prefix, namespace and attribute names for conditions,
 * temperature, date, time and source. It only holds constants.
 */
package org.velravel.ns;

public class Weather
{
    public static final String PREFIX = "weather";
    public static final String XMLNS  = "http://velravel.org/ns/vocab/weather";

    public static class Attributes
    {
        public static final String conditions    = "conditions";
        public static final String temperature   = "temperature";
        public static final String date          = "date";
        public static final String time          = "time";
        public static final String source        = "source";
    }
}
