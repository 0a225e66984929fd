/*
 * For each exchange, picks the store by the collection header and parses the body as XML. It
 * stores the root element, indexes it in an index writer opened just for it, and then logs its
 * store-id attribute.
 */
package org.velravel.store;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;

/**
 * Stores and indexes the object of a message (frontend.object.process, after XMLSplitBean
 * split its object list) in the collection the message names.
 */
public class ObjectStoreProcessor implements Processor {

	static Logger logger = Logger.getLogger(ObjectStoreProcessor.class);

	StoreBackendFactory storeFactory;

	public void setStoreFactory(StoreBackendFactory factory) {
		this.storeFactory = factory;
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		Message in = exchange.getIn();
		StoreCollectionBackend store = storeFactory.getCollectionStore(in.getHeader("collection", String.class));
		Element object = XMLHelper.parse(in.getBody(String.class)).getDocumentElement();
		// Storing comes first, so if it throws, no index writer is opened.
		store.storeObject(object);
		store.openIndexWriter();
		// finally closes the index writer whether or not indexObject succeeds.
		try {
			store.indexObject(object);
		} finally {
			store.closeIndexWriter();
		}
		logger.info("Stored " + object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id"));
	}
}
