/*
 * Prefix "suggest" with the namespace of suggestion categories, as a string and as a URI.
 */
package com.zalsanex.ns.categories;

import java.net.URI;

import org.velravel.ns.NamespaceHelper;

public class Suggestion
{
    public static final String PREFIX = "suggest";
    public static final String XMLNS  = "http://109lab.com/ns/categories/suggestions";
    public static final URI XMLNS_URI = NamespaceHelper.toURI(Suggestion.XMLNS);
}
