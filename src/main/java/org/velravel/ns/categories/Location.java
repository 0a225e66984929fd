/*
 * Holds only the prefix and namespace string for location categories.
 */
package org.velravel.ns.categories;

/**
 * Constants used by OML
 */
public class Location
{
    public static final String XMLNS       = "http://velravel.org/ns/Categories/locations";
    public static final String PREFIX      = "location";
}
