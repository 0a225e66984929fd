/*
 * Holds only the prefix and namespace string for event categories.
 */
package org.velravel.ns.categories;

/**
 * Constants used by OML
 */
public class Event
{
    public static final String PREFIX      = "event";
    public static final String XMLNS       = "http://velravel.org/ns/Categories/events";
}
