/*
 * Gathers the names of the OML vocabulary: its prefix and namespace, element and attribute names,
 * field terms qualified by the namespace URI, string keys derived from those terms, and ready-made
 * XML reply documents. The namespace string is parsed into a URI once, and every UnambiguousTerm
 * here pairs that URI with a local name, so all terms share one namespace. The nested classes are
 * initialised on first use and pull in OML's own static fields when they are.
 */
package org.velravel.ns;

import java.net.URI;

import org.velravel.common.UnambiguousTerm;

public class OML
{
    public static final String PREFIX = "oml";
    public static final String XMLNS  = "http://velravel.org/ns/200905/VelraVel";
    /**
     * Must stay above the term fields. Static fields initialise in text order, so moving it below
     * them would pass null into each UnambiguousTerm.
     */
    public static final URI XMLNS_URI = NamespaceHelper.toURI(OML.XMLNS);

    public static final UnambiguousTerm storeIdField   = new UnambiguousTerm(XMLNS_URI, "store-id");
    /**
     * Reads Attributes.path when OML is initialised, so a later assignment to that non-final field
     * does not change this term.
     */
    public static final UnambiguousTerm pathField      = new UnambiguousTerm(XMLNS_URI, OML.Attributes.path);
    public static final UnambiguousTerm categoryField  = new UnambiguousTerm(XMLNS_URI, "category");
    public static final UnambiguousTerm datasourceField= new UnambiguousTerm(XMLNS_URI, "datasource");
    public static final UnambiguousTerm thumbnailField = new UnambiguousTerm(XMLNS_URI, "thumbnail");

    public static class Elements
    {
        public static final String objectList   = "object-list";
        public static final String object       = "object";
        public static final String reference    = "reference";
        public static final String resource     = "resource";
        public static final String error        = "error";
        public static final String tag          = "tag";
        public static final String value        = "value";

        public static final String search       = "search";
        public static final String filter       = "filter";
        public static final String upperBound   = "upper-bound";
        public static final String lowerBound   = "lower-bound";
        public static final String index        = "index";
        public static final String entry        = "entry";
        public static final String field        = "field";
    }

    public static class Attributes
    {
        public static final String category     = "category";
        public static final String collection   = "collection";
        public static final String storeId      = "store-id";
        public static final String id           = "id";
        public static final String title        = "title";
        public static final String thumbnail    = "thumbnail";
        public static final String datasource   = "datasource";
        public static final String ref          = "ref";
        public static final String type         = "type";
        /**
         * Not final, so these two can be reassigned at run time, and code that reads them
         * afterwards sees the new value.
         */
        public static       String path         = "path";
        public static       String anchor       = "anchor";
        public static final String filename     = "filename";

        public static final String field        = "field";
        public static final String order        = "order";

        public static final String constraint   = "constraint";
        
        public static final String boundType    = "bound-type";
        
        // field descriptor
        public static final String boost        = "boost";
        public static final String store        = "store";
        public static final String analyze      = "analyze";
        public static final String norms        = "norms";
        public static final String index        = "index";
    }

    public static class Terms
    {
        /**
         * Each term pairs the OML namespace URI with the attribute constant of the same meaning,
         * so a term always uses the attribute's spelling.
         */
        public static final UnambiguousTerm CATEGORY        = new UnambiguousTerm(XMLNS_URI, Attributes.category);
        public static final UnambiguousTerm COLLECTION      = new UnambiguousTerm(XMLNS_URI, Attributes.collection);
        public static final UnambiguousTerm STORE_ID        = new UnambiguousTerm(XMLNS_URI, Attributes.storeId);
        public static final UnambiguousTerm ID              = new UnambiguousTerm(XMLNS_URI, Attributes.id);
        public static final UnambiguousTerm TITLE           = new UnambiguousTerm(XMLNS_URI, Attributes.title);
        public static final UnambiguousTerm THUMBNAIL       = new UnambiguousTerm(XMLNS_URI, Attributes.thumbnail);
        public static final UnambiguousTerm DATASOURCE      = new UnambiguousTerm(XMLNS_URI, Attributes.datasource);
    }
    
    public static class Fields
    {
        /**
         * String forms of the terms, taken from UnambiguousTerm.toString, so the key format is
         * whatever that method produces. Touching Fields initialises Terms first.
         */
        public static final String CATEGORY        = Terms.CATEGORY.toString();
        public static final String COLLECTION      = Terms.COLLECTION.toString();
        public static final String STORE_ID        = Terms.STORE_ID.toString();
        public static final String ID              = Terms.ID.toString();
        public static final String TITLE           = Terms.TITLE.toString();
        public static final String THUMBNAIL       = Terms.THUMBNAIL.toString();
        public static final String DATASOURCE      = Terms.DATASOURCE.toString();
    }

    public static class Messages
    {
        /**
         * Complete XML documents used as replies. Each one declares the oml prefix on its own root
         * element, so it parses without any outside namespace context.
         */
        public static final String BLANK_OBJECT_LIST  = "<?xml version='1.0' ?>"+
                   "<oml:object-list xmlns:oml='" + OML.XMLNS + "' />";
        
        public static final String BACKEND_UNAVAILABLE = "<?xml version='1.0' ?>"+
                   "<oml:system-eror xmlns:oml='" + OML.XMLNS + "' />";
        
        public static final String STORAGE_SUCCESS    = "<?xml version='1.0' ?>"+
                   "<oml:status xmlns:oml='" + OML.XMLNS + "'>OK</oml:status>";

        public static final String INVAVID_DATA       = "<?xml version='1.0' ?>"+
                "<oml:error xmlns:oml='" + OML.XMLNS + "'>Data recieved was invalid</oml:error>";

        /**
         * Carries its error identifier as a namespaced attribute rather than as text content.
         */
        public static final String TIMED_OUT =          "<?xml version='1.0' ?>"+
                "<oml:error xmlns:oml='" + OML.XMLNS + "' oml:errorId='org.velravel.errors.Timeout' />";

    }


}
