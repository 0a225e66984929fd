/*
 * Holds the ws namespace, which NamespaceHelper registers by default, and its source and import
 * element names.
 */
package org.velravel.ns;

public class WebSource
{
    public final static String XMLNS  = "http://wwwsource.free.fr/ns/websource";
    public final static String PREFIX = "ws";

    public class Elements
    {
        public static final String source   = "source";
        public static final String importEl = "import";
    }

}
