/*
 * Rewrites the SAX stream so that each VelraVel reference element carrying a ref attribute also
 * carries, as attributes, the stored fields of the indexed object whose store id equals that ref.
 * The constructor opens the index reader once from the store backend, and every element reuses it;
 * close releases it. Every other element, and every reference with no ref, passes downstream with
 * its attributes unchanged.
 */
package org.velravel.store;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.ns.OML;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Expand OML references by copying the indexed fields of the referenced object as attributes
 * 
 *
 */
public class OMLReferenceExpansionFilter extends XMLFilterImpl {

	private static final Logger logger = Logger.getLogger(OMLReferenceExpansionFilter.class);
	
	StoreCollectionBackend store;
	NamespaceHelper nsHelper;

	/**
	 * Held for the filter's whole life and read by every startElement call, so close should run
	 * only once parsing is finished.
	 */
	IndexReader indexReader = null;
	
	public OMLReferenceExpansionFilter(StoreCollectionBackend store) throws StoreException {
		super();
		
		this.store = store;
		nsHelper = new NamespaceHelper();
		
		try {
			indexReader = store.getIndexReader();
		} catch (CorruptIndexException e) {
			throw new StoreException(e);
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	public void close()
	{
		if (indexReader!=null)
		{
			try {
				indexReader.close();
			} catch (IOException e) {
				logger.warn(e);
			} 
		}
	}
	
	@Override
	public void startElement(String namespaceUri, String elementLocalName, String qualifiedName, Attributes attributes) throws SAXException {
		Attributes modifiedAttributes = attributes;
	
		
		if ("http://velravel.org/ns/200905/VelraVel".equals(namespaceUri) && "reference".equals(elementLocalName))
		{
			AttributesImpl updatedAttributes = new AttributesImpl(attributes);
			String objId = attributes.getValue("http://velravel.org/ns/200905/VelraVel", "ref");		
			if (objId!=null)
			{
				logger.debug("> Found reference to "+ objId+ ": expanding");
				
				try {
					// Matches documents whose store id field holds exactly objId; only the first
					// document the iterator yields is expanded, and any further matches are
					// ignored.
					FieldCacheTermsFilter f = new FieldCacheTermsFilter(OML.storeIdField.toString(), new String[]{objId});
					DocIdSet docset = f.getDocIdSet(indexReader);
					if (docset!=null)
					{
						DocIdSetIterator it = docset.iterator();
						int docId = it.nextDoc();
						if (docId!=DocIdSetIterator.NO_MORE_DOCS)
						{
							Document data = indexReader.document(docId);
							for (Fieldable field : data.getFields())
							{
								// The field name is split into a namespace and a local term, and
								// the namespace is mapped to a prefix, so each field becomes an
								// attribute such as prefix:term.
								UnambiguousTerm term = new UnambiguousTerm(field.name());
								String namespace = term.getNamespace().toString();
								String prefix = nsHelper.getPrefix(namespace); 
								// The prefix mapping is announced before this element's own
								// startElement event, as SAX expects, and only once per prefix per
								// element, detected through the xmlns attribute added just below.
								if (updatedAttributes.getIndex("xmlns:"+prefix)<0) // not yet registered
								{
									super.startPrefixMapping(prefix, namespace);
									updatedAttributes.addAttribute("http://www.w3.org/2000/xmlns/", prefix, "xmlns:"+prefix, "CDATA", namespace);
								}
									
								String attrLocalName = term.getTerm();
								String qName = prefix + ":" + attrLocalName;
								String value = field.stringValue();
								String type="CDATA";
								// A field that matches an existing attribute by namespace and
								// local name replaces its value, so of several stored fields with
								// the same name the last one wins.
								int pos = updatedAttributes.getIndex(namespace, attrLocalName);
								if (pos<0)
									updatedAttributes.addAttribute(namespace, attrLocalName, qName, type, value);
								else
									updatedAttributes.setAttribute(pos, namespace, attrLocalName, qName, type, value);
							}
						}
						else
							logger.warn("Object id "+objId+" not found in index");
					}
					else
						logger.warn("Object id "+objId+" not found in index");
				} catch (Exception e) {
					// The failure is only logged; attributes already added from earlier fields
					// stay, because updatedAttributes is still passed on below.
					logger.warn("Error expanding reference to object "+objId+" in collection "+store.getCollection(), e);
				}
			}
			modifiedAttributes = updatedAttributes;
		}
		super.startElement(namespaceUri, elementLocalName, qualifiedName, modifiedAttributes);
	}

}
