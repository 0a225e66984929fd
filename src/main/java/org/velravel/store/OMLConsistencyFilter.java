package org.velravel.store;

import java.net.URI;

import org.apache.log4j.Logger;
import org.velravel.common.OMLTools;
import org.velravel.util.Misc;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.NamespaceSupport;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This filter make sure every object that gets stored in the back-end
 * is provided with a fairly sane set of attributes (i.e. OML uuid,
 * record modification times and other meta-data). It also saves internal
 * OML fields in variables, for later retrieval through its getters.
 */
public class OMLConsistencyFilter extends XMLFilterImpl {

	/** class logger */
	private static final Logger logger = Logger.getLogger(OMLConsistencyFilter.class);

	/** The service domain and collection this filter operates on */
	String serviceDomain, collection;
	/** The OML data source 
	 * @return The OML data source previously observed*/
	String omlDatasource = null;
	/** The store unique id
	 * @return The unique id previously observed*/
	String omlStoreId = null;
	/** The OML category field value
	 * @return The OML category field value previously observed */
	URI omlCategory = null;
	/** The namespace support controller */
	NamespaceSupport namespaces;

	/**
	 * Initializes the Consistency Filter with context info (le domain and collection names)
	 * @param serviceDomain
	 * @param collection
	 */
	public OMLConsistencyFilter(String serviceDomain, String collection) {
		// Domain and collection are used only to derive oml:id for objects that arrive without
		// one.
		this.collection = collection;
		this.serviceDomain = serviceDomain;
		namespaces = new NamespaceSupport();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		namespaces.declarePrefix(prefix, uri);
		super.startPrefixMapping(prefix, uri);
	}

	@Override
	public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes attributes)
			throws SAXException {
		// Push before reading the element's xmlns attributes so they are scoped to this element;
		// endElement pops after the end tag has been passed on.
		namespaces.pushContext();
		declareNamespaces(attributes);
		Attributes modifiedAttributes = attributes;
		if ("http://velravel.org/ns/200905/VelraVel".equals(namespaceUri) && "object".equals(localName)) {
			AttributesImpl updatedAttributes = new AttributesImpl(attributes);
			// The returned prefix is the one actually bound to the namespace, which may differ
			// from "oml" or "dc". All attribute names added below are built from it, and a
			// declaration is added if one was needed.
			String omlPrefix = requireNamepace("http://velravel.org/ns/200905/VelraVel", "oml", updatedAttributes);
			String dcPrefix = requireNamepace("http://purl.org/dc/terms", "dc", updatedAttributes);
			int categoryIndex = attributes.getIndex("http://velravel.org/ns/200905/VelraVel", "category");
			String catURIorPrefix = attributes.getValue(categoryIndex);
			// Resolves the category against the namespaces in scope, so a prefixed form is stored
			// as a full URI.
			omlCategory = OMLTools.determineCategoryURI(catURIorPrefix, namespaces);
			updatedAttributes.setAttribute(categoryIndex, "http://velravel.org/ns/200905/VelraVel", "category", omlPrefix+ ':'
					+ "category", "CDATA", omlCategory.toString());
			// An existing store-id is kept; a fresh uuid is generated only when it is absent.
			omlStoreId = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "store-id");
			if (omlStoreId == null) {
				omlStoreId = Misc.uuid();
				updatedAttributes.addAttribute("http://velravel.org/ns/200905/VelraVel", "store-id", omlPrefix + ':' + "store-id", "CDATA",
						omlStoreId);
			}
			String omlId = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "id");
			if (omlId == null) {
				// The id is derived from the store id and category, so both must be settled before
				// this line.
				omlId = StoreCollectionBackend.generateGUID(serviceDomain, collection, omlCategory, omlStoreId);
				updatedAttributes.addAttribute("http://velravel.org/ns/200905/VelraVel", "id", omlPrefix + ':' + "id", "CDATA", omlId);
			}
			omlDatasource = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "datasource");
			// Indices taken from the original attributes stay valid in the copy, because the copy
			// keeps the order and addAttribute only appends.
			int modifiedIndex = attributes.getIndex("http://purl.org/dc/terms", "modified");
			int createdIndex = attributes.getIndex("http://purl.org/dc/terms", "created");
			// One timestamp serves both fields, so a new object gets equal created and modified
			// values. Modified is always overwritten; created is kept if already present.
			String modifiedDate = Misc.now();
			if (modifiedIndex < 0) {
				updatedAttributes.addAttribute("http://purl.org/dc/terms", "modified", dcPrefix + ':' + "modified", "CDATA", modifiedDate);
			} else {
				updatedAttributes.setAttribute(modifiedIndex, "http://purl.org/dc/terms", "modified", dcPrefix+':'+"modified", "CDATA", modifiedDate);
			}
			if (createdIndex < 0) {
				updatedAttributes.addAttribute("http://purl.org/dc/terms", "created", dcPrefix+':'+"created", "CDATA", modifiedDate);
			}
			modifiedAttributes = updatedAttributes;
		}
		super.startElement(namespaceUri, localName, qualifiedName, modifiedAttributes);
	}

	private void declareNamespaces(Attributes attributes) {
		for (int i =0;i < attributes.getLength(); i++) {
			String uri = attributes.getURI(i);
			if (uri != null && "http://www.w3.org/2000/xmlns/".equals(uri)) {
				namespaces.declarePrefix(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		namespaces.popContext();
	}

	int prefixCounter = 0;
		
	/**
	 * Returns a prefix bound to xmlns. Use wantedPrefix if it is free or already bound to xmlns.
	 * If it is taken by another namespace, reuse any prefix already bound to xmlns, or else
	 * generate ns0, ns1, … skipping bound ones. The counter is never reset, so generated prefixes
	 * differ across calls.
	 */
	private String requireNamepace(String xmlns, String wantedPrefix, AttributesImpl updatedAttributes) {
		String prefix = null;
		boolean declare = false;
		String uri = namespaces.getURI(wantedPrefix);
		if (uri == null) {
			prefix = wantedPrefix;
			declare = true;
		} else if (!uri.equals(xmlns)) {
			prefix = namespaces.getPrefix(xmlns);
			if (prefix == null) {
				do {
					prefix = "ns"+prefixCounter;
					prefixCounter++;
				} while (namespaces.getURI(prefix)!=null);
				declare = true;
			}
		} else {
			prefix = wantedPrefix;
			declare = false;
		}
		if (declare) {
			namespaces.declarePrefix(prefix, xmlns);
			updatedAttributes.addAttribute("http://www.w3.org/2000/xmlns/", prefix, "xmlns:"+prefix, "CDATA", xmlns );
		}
		return prefix;
	}

	/**
	 * The getters return values from the last oml:object seen, or null before any.
	 */
	public URI getOMLCategory() {
		return omlCategory;
	}
	public String getOMLStoreId() {
		return omlStoreId ;
	}
	public String getOMLDataSource() {
		return omlDatasource;
	}
}
