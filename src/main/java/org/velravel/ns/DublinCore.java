/*
 * Dublin Core terms namespace under the dc prefix, with the modified and created terms built on
 * its URI. Those terms must stay below XMLNS_URI, which they read.
 */
package org.velravel.ns;

import java.net.URI;

import org.velravel.common.UnambiguousTerm;

public class DublinCore
{
    public static final String PREFIX = "dc";
    public static final String XMLNS  = "http://purl.org/dc/terms";
    public static final URI XMLNS_URI = NamespaceHelper.toURI(DublinCore.XMLNS);

    public static final UnambiguousTerm modifiedField = new UnambiguousTerm(XMLNS_URI, "modified");
    public static final UnambiguousTerm createdField  = new UnambiguousTerm(XMLNS_URI, "created");
}
