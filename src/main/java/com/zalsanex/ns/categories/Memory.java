/*
 * Prefix "memory" with the namespace of memory content categories, as a string and as a URI
 * derived from it.
 */
package com.zalsanex.ns.categories;

import java.net.URI;

import org.velravel.ns.NamespaceHelper;

public class Memory
{
    public static final String PREFIX = "memory";
    public static final String XMLNS  = "http://109lab.com/ns/categories/content/memory";
    public static final URI XMLNS_URI = NamespaceHelper.toURI(Memory.XMLNS);
}
