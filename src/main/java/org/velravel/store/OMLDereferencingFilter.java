package org.velravel.store;

import java.util.Map;

import org.apache.log4j.Logger;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XML filter that looks up references during rendering 
 * of the object.
 * It makes it compatible with XSLT stylesheets designed
 * to work on non-referenced objects.
 * 
 */
public class OMLDereferencingFilter extends XMLFilterImpl {

	/** class logger */
	private static final Logger logger = Logger.getLogger(OMLDereferencingFilter.class);
	/** backend store */
	StoreCollectionBackend store;
	
	/** Namespace helper */
	NamespaceHelper nsHelper;
		
	/**
	 * The standard XML filter constructor.
	 * @param store the storage back-end
	 */
	public OMLDereferencingFilter(StoreCollectionBackend store) {
		this.store = store;
		nsHelper = new NamespaceHelper();
	}	
	
	/**
	 * Overrides standard start elemetn handler
	 * to detect OML references and possibly expand
	 * them in place.
	 */
	@Override
	public void startElement(String namespaceUri, String elementLocalName, String qualifiedName, Attributes attributes)
			throws SAXException {
		Attributes modifiedAttributes = attributes;
		if ("http://velravel.org/ns/200905/VelraVel".equals(namespaceUri) && "reference".equals(elementLocalName)) {
			AttributesImpl updatedAttributes = new AttributesImpl(attributes);
			String objId = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "store-id");
			if (objId == null) {
				objId = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "ref");
			}
			logger.debug("> Found reference to "+objId+": expanding");			
			Map<UnambiguousTerm, String> fields = store.lookupObjectFields(objId);
			for (Map.Entry<UnambiguousTerm, String> attr : fields.entrySet() ) {
				UnambiguousTerm term = attr.getKey();
				String namespace = term.getNamespace().toString();
				String prefix = nsHelper.getPrefix(namespace);
				if (updatedAttributes.getIndex("xmlns:"+prefix) < 0) {
					super.startPrefixMapping(prefix, namespace);
					updatedAttributes.addAttribute("http://www.w3.org/2000/xmlns/", prefix, "xmlns:"+prefix, "CDATA", namespace);
				}
				String attrLocalName = term.getTerm();
				String qName = prefix + ":" + attrLocalName;
				String value = attr.getValue();
				String type = "CDATA";
				int pos = updatedAttributes.getIndex(namespace, attrLocalName); 
				if (pos < 0) {				
					updatedAttributes.addAttribute(namespace, attrLocalName, qName, type, value);
				} else {
					updatedAttributes.setAttribute(pos, namespace, attrLocalName, qName, type, value);
				}
			}
			modifiedAttributes = updatedAttributes;
		}
		super.startElement(namespaceUri, elementLocalName, qualifiedName, modifiedAttributes);
	}	
	
}
