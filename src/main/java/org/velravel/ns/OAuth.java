/*
 * Holds the name strings of an OAuth token element and its service, access token and access secret
 * attributes, together with the prefix and namespace they belong to.
 */
package org.velravel.ns;

public class OAuth
{
    public static final String PREFIX = "oauth";
    public static final String XMLNS  = "http://velravel.org/ns/oauth/";

    public static class Elements
    {
        public static final String token        = "token";
    }

    public static class Attributes
    {
        public static String service        = "service";
        public static String accessToken    = "accessToken";
        public static String accessSecret   = "accessSecret";
    }
}
