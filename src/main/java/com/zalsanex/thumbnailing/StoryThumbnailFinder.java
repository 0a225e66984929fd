/*
 * Finds a story's thumbnail resource as the oml:thumbnail attribute of the first reference found
 * anywhere beneath its chapters, in document order, returning null when there is none or the XPath
 * lookup fails.
 */
package com.zalsanex.thumbnailing;

import javax.xml.xpath.XPathExpressionException;

import org.velravel.common.ThumbnailFinder;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Looks up the first thumbnail found among the references nested in the story's chapters.
 */
public class StoryThumbnailFinder implements ThumbnailFinder {

	public String lookupThumbnailResource(Element el) {
		NamespaceHelper nc = new NamespaceHelper();
		// Binds the story prefix used in the expression below.
		nc.associate("story", "http://109lab.com/ns/categories/content/story");
		String resource = null;
		try {
			NodeList nl = XMLHelper.xpathLookupNodes(nc, el, "story:chapters//oml:reference/@oml:thumbnail");
			if (nl.getLength() > 0) {
				Node n = nl.item(0);
				resource = n.getNodeValue();
			}
		} catch (XPathExpressionException e) {
		}
		return resource;
	}

}
