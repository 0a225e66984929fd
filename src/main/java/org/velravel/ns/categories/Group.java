/*
 * Defines the group category namespace, its URI form, and a category field term built from that
 * URI and the category attribute name.
 */
package org.velravel.ns.categories;

import java.net.URI;

import org.velravel.common.OMLTools;
import org.velravel.common.UnambiguousTerm;

/**
 * Constants used by OML
 */
public class Group
{
    public static final String XMLNS       = "http://velravel.org/ns/Categories/groups";
    public static final String PREFIX      = "group";
    public static final URI    XMLNS_URI   = OMLTools.toURI(XMLNS);
    
    /**
     * Declared after XMLNS_URI so that the URI is already set when the term is built.
     */
    public static final UnambiguousTerm categoryField   = new UnambiguousTerm(XMLNS_URI, Attributes.category);

    public class Attributes
    {
        public static final String category     = "category";
    }
}
