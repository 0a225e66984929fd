/*
 * Keeps a two-way table between XML namespace prefixes and namespace URIs and serves it through
 * the standard NamespaceContext interface. The constructor seeds four prefixes, associate adds
 * more, and getPrefix invents an "ns" prefix for any URI it has not seen and stores it, so plain
 * lookups can grow the table. The two static wrapContext methods instead adapt a DOM node or a SAX
 * NamespaceSupport to the same interface and use no table.
 */
package org.velravel.ns;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;
import org.xml.sax.helpers.NamespaceSupport;

public class NamespaceHelper implements NamespaceContext
{
    /**
     * Maps prefix to namespace URI, while uris holds the reverse map; associate writes both
     * together. Hashtable rejects null keys and values, so a null prefix or URI throws
     * NullPointerException.
     */
    Hashtable<String, String> prefixes = new Hashtable<String, String>();
    Hashtable<String, String> uris     = new Hashtable<String, String>();

    public NamespaceHelper()
    {
        associate("oml", OML.XMLNS);
        associate("ws", WebSource.XMLNS);
        associate("media", "http://velravel.org/ns/201103/media/");
        associate("dc", "http://purl.org/dc/terms");
    }

    /**
     * Returns null instead of throwing when the string is not a valid URI, so callers must check
     * the result.
     */
    public static URI toURI(String string)
    {
        try {
            return new URI(string);
        }
        catch (URISyntaxException e) {
            return null;
        }
    }

    public void associate(String prefix, String namespace)
    {
        // Both directions are overwritten, so the latest association wins: a URI given two
        // prefixes answers getPrefix with the last one, while the earlier prefix still resolves to
        // it.
        prefixes.put(prefix, namespace);
        uris.put(namespace, prefix);
    }

    /** uri
     *    Finds the URI for a given prefix.
     *
     *    @return The URI for a prefix if one exists
     */
    public String uri(String prefix)
    {
        return getNamespaceURI(prefix);
    }

    /** prefix
     *    Finds the first prefix that can be used for the given uri.
     *
     *    @return The first prefix that can be used for the given uri.
     */
    public String prefix(String uri)
    {
        return getPrefix(uri);
    }
    
    @Override
    public String getNamespaceURI(String prefix)
    {
        return prefixes.get(prefix);
    }

    @Override
    public String getPrefix(String namespaceURI)
    {
        // An unknown URI gets a fresh prefix that is stored at once, so a later getNamespaceURI on
        // that prefix returns the URI.
        String prefix = uris.get(namespaceURI);
        if (prefix == null) {
            prefix = generatePrefix();
            associate(prefix, namespaceURI);
        }
        return prefix;
    }

    /**
     * Shared by every generatePrefix call on this instance, so generated numbers never go back
     * down.
     */
    int    counter = 0;
    
    private String generatePrefix()
    {
        String currentPrefix = "ns"+counter;
        // Skips numbers already in use. With counter at 0 and "ns0" already associated, the loop
        // moves to "ns1". The counter stays at the returned number until the next call finds that
        // prefix taken and moves on.
        while (getNamespaceURI(currentPrefix) != null) {
            counter++;
            currentPrefix = "ns"+counter;
        }
        return currentPrefix;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI)
    {
        // Yields at most one prefix, the latest one stored for the URI. Unlike getPrefix, it never
        // generates a new prefix.
        List<String> list = new LinkedList<String>();
        if (uris.containsKey(namespaceURI))
            list.add(uris.get(namespaceURI));
        return list.iterator();
    }

    public static NamespaceContext getNamespaceContext()
    {
        // Each call builds a new helper with only the default prefixes, so associations made on
        // one instance are not seen by another.
        return new NamespaceHelper();
    }

    /**
     * Adds entries to the namespace table
     *
     * @param namespaces
     */
    public void associate(Map<String, String> namespaces)
    {
        for (Map.Entry<String, String> entry: namespaces.entrySet()) {
            associate(entry.getKey(), entry.getValue());
        }
    }

    public Set<Map.Entry<String, String>> getEntrySet()
    {
        // The set is backed by the prefix table, so it reflects later associations.
        return prefixes.entrySet();
    }

    public static NamespaceContext wrapContext(final Node element)
    {
        return new NamespaceContext()
        {
            @Override
            public Iterator<?> getPrefixes(String namespaceURI)
            {
                // DOM lookupPrefix returns null when nothing matches, and in that case the
                // iterator yields a single null.
                String[] array = {getPrefix(namespaceURI)};
                return Arrays.asList(array).iterator();
            }

            @Override
            public String getPrefix(String namespaceURI)
            {
                return element.lookupPrefix(namespaceURI);
            }

            @Override
            public String getNamespaceURI(String prefix)
            {
                return element.lookupNamespaceURI(prefix);
            }
        };
    }

    /**
     * NS Context wrapper that delegates to a SAX NamespaceSupport
     * 
     * @param namespaces
     * 
     * @return ns context
     */
    public static NamespaceContext wrapContext(final NamespaceSupport namespaces)
    {
        return new NamespaceContext()
        {
            @Override
            public Iterator<?> getPrefixes(String namespaceURI)
            {
                // Collections.list copies the SAX enumeration into a list so it can be returned as
                // an Iterator.
                return Collections.list(namespaces.getPrefixes(namespaceURI)).iterator();
            }

            @Override
            public String getPrefix(String namespaceURI)
            {
                return namespaces.getPrefix(namespaceURI);
            }

            @Override
            public String getNamespaceURI(String prefix)
            {
                return namespaces.getURI(prefix);
            }
        };
    }
}
