/*
 * Merges attribute values from a DOM update element into matching elements of a SAX stream. The
 * constructor indexes every anchor-bearing element of the update document by its anchor value.
 * startElement then matches each incoming VelraVel object element against the update element by
 * store id, and any other element against that index by anchor, also requiring the same namespace
 * and local name. The attributes of the matched update element are copied onto the streamed
 * element, either overwriting existing values or, in soft mode, only filling empty ones.
 */
package org.velravel.store;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.ns.OML;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A filter that updates element attributes from an update element, matched by store id or anchor
 * 
 *
 */
public class OMLUpdateFilter extends XMLFilterImpl {

	private static final Logger logger = Logger.getLogger(OMLUpdateFilter.class);
	
	Element updateElement;
	Map<String,Element> anchorUpdateElements;
	/**
	 * When true, an existing attribute is overwritten only if its current value is the empty
	 * string; attributes missing from the original are added in either mode.
	 */
	boolean soft;
	
	public OMLUpdateFilter(Element updateElement, boolean soft) {
		super();
		
		this.updateElement=updateElement;
	
		anchorUpdateElements = new HashMap<String, Element>();
		try {
			// The leading // makes XPath search the whole document that holds updateElement, not
			// just its subtree; when two elements share an anchor value, the one put last keeps
			// the map entry.
			NodeList nl = XMLHelper.xpathLookupNodes(NamespaceHelper.getNamespaceContext(), updateElement, "//*[@oml:anchor]");
			for (int i=0;i<nl.getLength();i++)
			{
				Element el = (Element) nl.item(i);
				anchorUpdateElements.put(el.getAttributeNS("http://velravel.org/ns/200905/VelraVel", OML.Attributes.anchor), el);
			}
		} catch (XPathExpressionException e) {
			// A bad expression leaves the anchor map empty, so only store-id matching can still
			// apply.
			logger.error(e);
		}
		
		this.soft = soft;
	}
	
	@Override
	public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes attributes) throws SAXException {
		Attributes modifiedAttributes = attributes;
		Element correspondingElement = null; 
		if ("http://velravel.org/ns/200905/VelraVel".equals(namespaceUri) && "object".equals(localName))
		{ // OBJECT MATCHING
			String origStoreIdValue = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "store-id");
			String updateStoreIdValue = updateElement.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");
			// Object elements are matched only by store id and never consult their anchor; an
			// object without store-id yields null here, which equals no string.
			if (updateStoreIdValue.equals(origStoreIdValue))
				correspondingElement=updateElement; 
		}
		else 
		{ // ANCHOR MATCHING
			int anchorIndex = attributes.getIndex("http://velravel.org/ns/200905/VelraVel", OML.Attributes.anchor);
			if (anchorIndex>=0) // Attribute 'anchor' found
			{
				String anchorValue = attributes.getValue(anchorIndex);
				correspondingElement=anchorUpdateElements.get(anchorValue);
				if (correspondingElement!=null)
				{
					String updateAnchorNS = correspondingElement.getNamespaceURI();
					if (updateAnchorNS == null)
						updateAnchorNS = ""; // no namespace, as SAX reports it
					String updateAnchorLocalName = correspondingElement.getLocalName();
					if (!updateAnchorNS.equals(namespaceUri) || !updateAnchorLocalName.equals(localName))
					{
						logger.info("Skipping anchor "+ anchorValue + " since elements mismatched original={"+namespaceUri+"}"+localName+"  update={"+updateAnchorNS+"}"+updateAnchorLocalName);
						correspondingElement = null;						
					}
				}
			}
		}
		
		if (correspondingElement!=null)
		{
			AttributesImpl updatedAttributes = new AttributesImpl(attributes);
			NamedNodeMap updateAttrMap = correspondingElement.getAttributes();
			for (int i=0;i<updateAttrMap.getLength();i++)
			{
				Node curAttr = updateAttrMap.item(i);
				String attrNS = curAttr.getNamespaceURI();
				String attrName = curAttr.getLocalName();
				String attrValue = curAttr.getNodeValue();
				int index = updatedAttributes.getIndex(attrNS, attrName);
				if (index>=0) // We have a match in the namespace/localName
				{
					// Example: with soft true, an original title="" takes the update's value while
					// title="A" is kept; with soft false, both take the update's value. The test
					// reads the untouched original attributes, not updatedAttributes.
					if (!soft || "".equals(attributes.getValue(attrNS, attrName))) // if not in 'soft' mode, then overwrite anyway or if field is empty, then replace
					{
						logger.debug(" + Updating element "+ qualifiedName+ " (overwriting) attribute {" + attrNS +"}"+ attrName + " to "+attrValue);
						updatedAttributes.setValue(index, attrValue);
					}
					else
					{
						logger.debug(" + Updating element "+ qualifiedName+ " (skipping) attribute {" + attrNS +"}"+ attrName + " to "+attrValue);
					}
				}
				else // no match, we must create the attribute
				{
					// The update attribute's own qualified name, prefix included, is reused as the
					// new attribute's qName.
					String attrQName = curAttr.getNodeName();
					logger.debug(" + Updating element "+ qualifiedName+ " (adding) attribute {" + attrNS +"}"+ attrName + " to "+attrValue);
					updatedAttributes.addAttribute(attrNS, attrName, attrQName, "CDATA", attrValue);
				}
			}
			modifiedAttributes=updatedAttributes;
		}
		super.startElement(namespaceUri, localName, qualifiedName, modifiedAttributes);
	}

}
