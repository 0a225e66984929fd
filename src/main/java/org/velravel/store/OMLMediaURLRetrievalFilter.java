package org.velravel.store;

import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XML filter that looks up the resource location of
 * OML thumbnails during rendering of the object and adds
 * it as a resource-url attribute.
 * 
 */
public class OMLMediaURLRetrievalFilter extends XMLFilterImpl {

	/** class logger */
	private static final Logger logger = Logger.getLogger(OMLMediaURLRetrievalFilter.class);
	/** backend store */
	StoreCollectionBackend store;
	
	/** Namespace helper */
	NamespaceHelper nsHelper;
		
	/**
	 * The standard XML filter constructor.
	 * @param store the storage back-end
	 */
	public OMLMediaURLRetrievalFilter(StoreCollectionBackend store) {
		this.store = store;
		nsHelper = new NamespaceHelper();
	}	
	
	/**
	 * Overrides standard start elemetn handler
	 * to detect OML thumbnails and add the
	 * matching resource URL.
	 */
	@Override
	public void startElement(String namespaceUri, String elementLocalName, String qualifiedName, Attributes attributes)
			throws SAXException {
		Attributes modifiedAttributes = attributes;
		if (attributes.getIndex("oml:thumbnail") >= 0) {
			AttributesImpl updatedAttributes = new AttributesImpl(attributes);
			String thumbnail = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "thumbnail");
			String resourceURL = store.getResourceLocation(thumbnail, "800x800", "image/png");
			if (resourceURL != null) {
				logger.debug(" > Found thumbnail "+thumbnail+": adding resource-url attribute");
				String prefix = "oml";
				String localName = "resource-url";
				String qName = prefix + ":" + localName;
				String type = "CDATA";
				updatedAttributes.addAttribute("http://velravel.org/ns/200905/VelraVel", localName, qName, type, resourceURL);
			}
			modifiedAttributes = updatedAttributes;
		}
		super.startElement(namespaceUri, elementLocalName, qualifiedName, modifiedAttributes);
	}
	
}
