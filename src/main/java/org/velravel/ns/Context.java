/*
 * Prefix "context" with its namespace as a string and as a URI.
 */
package org.velravel.ns;

import java.net.URI;

public class Context
{
    public static final String PREFIX = "context";
    public static final String XMLNS  = "http://velravel.org/201107/Context";
    public static final URI XMLNS_URI = NamespaceHelper.toURI(Context.XMLNS);
}
