/*
 * SAX filter that passes events through unchanged, except for oml resource elements with an
 * oml:ref attribute, which gain a filename and, for originals, media width and height. When the
 * dimension is "original", it reads the resource's metadata document and uses the path of its
 * xlink:href. Otherwise it asks the store to prepare a JPEG rendition at the configured dimension
 * and uses that file's URI. Store failures are logged and the element is forwarded with an
 * unchanged copy of its attributes.
 */
package org.velravel.store;

import java.net.URI;

import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class OMLResourceLookupFilter extends XMLFilterImpl {

	private static final Logger logger = Logger.getLogger(OMLResourceLookupFilter.class);
	
	StoreCollectionBackend store;
	/**
	 * Default target size, replaced through setTargetDimension; the value "original" switches to
	 * the metadata lookup branch.
	 */
	String dimension="1000x1000";
	String format="image/jpeg";
	NamespaceHelper nsHelper;
	
	public OMLResourceLookupFilter(StoreCollectionBackend store) {
		super();
		this.store = store;
		this.nsHelper = new NamespaceHelper();
	}
	
	public void setTargetDimension(String dimension)
	{
		this.dimension = dimension;
	}
	
	@Override
	public void startElement(String namespaceUri, String elementLocalName, String qualifiedName, Attributes attributes) throws SAXException {
		Attributes modifiedAttributes = attributes;
	
		if ("http://velravel.org/ns/200905/VelraVel".equals(namespaceUri) && "resource".equals(elementLocalName))
		{
			// Edits go to a copy, leaving the incoming Attributes object untouched.
			AttributesImpl updatedAttributes = new AttributesImpl(attributes);
			String resId = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "ref");		
			if (resId!=null)
			{
				logger.debug("> Found resource " + resId+ ": locating");
				String value=null;
				String width=null;
				String height=null;
				try {
					if (value==null)
					{
						if ("original".equals(dimension))
						{
							Document meta = store.lookupResourceInfo(resId);
							Element root = meta.getDocumentElement();
							// Width and height are only read in this branch, so prepared
							// renditions get a filename alone.
							URI hrefUri=NamespaceHelper.toURI(root.getAttributeNS("http://www.w3.org/1999/xlink","href")); 
							value=hrefUri.getPath();
							width=root.getAttributeNS("http://velravel.org/ns/201103/media/", "width");
							height=root.getAttributeNS("http://velravel.org/ns/201103/media/", "height");
						}
						else
						{
								value=store.prepareResource(resId,dimension,format).toURI().toString();
							
						}
					}
				
					setAttribute(updatedAttributes, "http://velravel.org/ns/200905/VelraVel", "filename" , "oml", value);					
					setAttribute(updatedAttributes, "http://velravel.org/ns/201103/media/", "width" , "media", width);					
					setAttribute(updatedAttributes, "http://velravel.org/ns/201103/media/", "height" , "media", height);					
				} catch (StoreException e) {
					logger.warn("Error preparing resource", e);
				}
			}
			modifiedAttributes = updatedAttributes;
		}
		super.startElement(namespaceUri, elementLocalName, qualifiedName, modifiedAttributes);
	}

	/**
	 * Overwrites an attribute already present with the same namespace and local name, so the
	 * element never carries two copies. Otherwise it adds one with a qualified name such as
	 * "oml:filename".
	 */
	private void setAttribute(AttributesImpl attr, String xmlns, String localName, String prefix, String value) {
		if (value == null) return; // sizes are known only for the original
		int pos = attr.getIndex(xmlns, localName);
		if (pos<0)
			attr.addAttribute(xmlns, localName,prefix+":" + localName, "CDATA", value);
		else
			attr.setAttribute(pos, xmlns, localName,prefix+":" + localName, "CDATA", value);
	}
	
}
