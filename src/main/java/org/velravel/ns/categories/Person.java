/*
 * Gives the person category prefix and namespace, plus attribute names for email, birthday and
 * first name.
 */
package org.velravel.ns.categories;

/**
 * Constants used by OML
 */
public class Person
{
    public static final String XMLNS       = "http://velravel.org/ns/Categories/people";
    public static final String PREFIX      = "person";

    public class  Attributes
    {
        public static final String email    = "email";
        public static final String birthday = "birthday";
        public static final String firstName = "first-name";
    }
}
