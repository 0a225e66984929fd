/*
 * Names the semantic tag vocabulary: its prefix, its namespace string, that namespace parsed once
 * into a URI, and element and attribute names for events, people, locations and moments.
 */
package org.velravel.ns;

import java.net.URI;

public class SemanticTag
{
    public static final String PREFIX = "tag";
    public static final String XMLNS  = "http://velravel.org/ns/2011/SemanticTags";
    /**
     * Built through NamespaceHelper.toURI, which returns null rather than throwing on a malformed
     * string.
     */
    public static final URI    XMLNS_URI = NamespaceHelper.toURI(XMLNS);

    public static class Elements
    {
        public static final String event    = "event";
        public static final String person   = "person";
        public static final String location = "location";
        public static final String moment   = "moment";
    }

    public static class Attributes
    {
        public static final String event    = "event";
        public static final String person   = "person";
        public static final String location = "location";
        public static final String moment   = "moment";
    }
}
