/*
 * Helpers for reading VelraVel markup: they resolve a category attribute, given as a namespace
 * prefix or a full URI, into a URI, recognise VelraVel object elements, build an empty object-list
 * document and turn attribute values into UnambiguousTerm instances. The category overloads for a
 * DOM element, a StAX reader and SAX namespace support each read or wrap a NamespaceContext and
 * delegate to the String/NamespaceContext overload, so the resolution rules live in one place.
 * Failures are logged or ignored and come back as a null result rather than an exception.
 */
package org.velravel.common;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.util.Settings;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.NamespaceSupport;

public class OMLTools {
	private static Logger logger = Logger.getLogger(OMLTools.class);
	
	/**
	 * The value is first looked up as a prefix; only when the context gives no URI for it is the
	 * value itself parsed as a URI. Null or empty input, and text that is not valid URI syntax,
	 * yield null.
	 */
	public static URI determineCategoryURI (String catURIorPrefix, NamespaceContext nc) {
		URI categoryURI=null;
		if (catURIorPrefix != null && !"".equals(catURIorPrefix)) {
			String categoryStringURI = nc.getNamespaceURI(catURIorPrefix);
			if (categoryStringURI != null) {
				// we have prefix
				try { 
					logger.warn("Used prefix " + catURIorPrefix + "to determine category.");
					categoryURI = new URI (categoryStringURI);
				}
				catch (URISyntaxException e) {
					// do nothing
				}
			}
			else {
				// we have a full uri
				try {
					categoryURI = new URI (catURIorPrefix);
				}
				catch (URISyntaxException e) {
					logger.error(e);
				}
			}
		}		
		return categoryURI;
	}
	
	public static URI determineCategoryURI(Element element) {
		// The category attribute must be in the VelraVel namespace; a prefixed value is resolved
		// against the element's in-scope prefixes.
		String categoryURIorPrefix = element.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "category");
		NamespaceContext nc = NamespaceHelper.wrapContext(element);
		return OMLTools.determineCategoryURI(categoryURIorPrefix,nc);
	}
	
	public static URI determineCategoryURI(XMLStreamReader xmlReader) {
		String catURIorPrefix = xmlReader.getAttributeValue("http://velravel.org/ns/200905/VelraVel", "category");
		NamespaceContext nc = xmlReader.getNamespaceContext();
		return OMLTools.determineCategoryURI(catURIorPrefix,nc);
	}

	public static URI determineCategoryURI(String catURIorPrefix,
			NamespaceSupport namespaces) {
		
		NamespaceContext nc = NamespaceHelper.wrapContext(namespaces);
		return determineCategoryURI (catURIorPrefix,nc);
		
	}

	public static boolean isOMLObject(Element object) {
		// since we have our own namespace, check is simple
		if ("object".equals(object.getLocalName())) {
			if ("http://velravel.org/ns/200905/VelraVel".equals(object.getNamespaceURI()))
				return true;
		}
		return false;
	}

	public static String XML_HEADER = "<?xml version='1.0' encoding='utf-8' ?>";
	public static String XML_EMPTY_OBJECT_LIST = "<oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel' />";
	
	/**
	 * Each call parses a new document whose root is an empty oml:object-list.
	 */
	public static Document newEmptyObjectListDoc() throws XMLException {
		return XMLHelper.parse (XML_HEADER + XML_EMPTY_OBJECT_LIST);
	}
	

	
	public static URI toURI (String strURI) {
		try {
			return new URI (strURI);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * A value in "{uri}term" form is parsed directly; otherwise a value such as "dc:title" is
	 * split at the colon and its prefix is resolved through the attribute node's own namespace
	 * scope. A null attribute or an unresolvable value gives null.
	 */
	public static UnambiguousTerm getUnambiguousTermForAttribute (Attr attributeNodeNS) {
		UnambiguousTerm term = null;
		if (attributeNodeNS != null) {
			String value = attributeNodeNS.getValue();
			try {
				term = new UnambiguousTerm (value);
			} catch (InvalidTermNotation e) {
			}
			// on fail, look for prefix;
			if (term == null) {
				// try to determine prefix
				String []fieldAttr = value.split(":");
				if (fieldAttr.length>1) {
					String fieldPrefix = fieldAttr[0];
					String fieldNS = attributeNodeNS.lookupNamespaceURI (fieldPrefix);
					if (fieldNS != null && !"".equals(fieldNS)) {
						try {							
							term = new UnambiguousTerm(new URI (fieldNS),fieldAttr[1]);
						} catch (URISyntaxException e) {
						}
					}
				}
			}
		}
		return term;
	}

	public static String lookupCategory(Settings settings, String shortName) {
		return settings.getStringProperty("xmlns:" + shortName);
	}

	
	
}
