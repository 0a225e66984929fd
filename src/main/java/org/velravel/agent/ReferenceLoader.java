/*
 * Expands memory references in an XML object list into full memory objects. The store for the
 * collection named in the collection header comes from the injected factory. Every oml:reference
 * under oml:memories is looked up in that store, and the loaded object replaces the reference in
 * place. The expanded list is then sent on as a serialized string.
 */
package org.velravel.agent;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replaces the memory references of an object list by the referenced objects
 *
 */
public class ReferenceLoader implements Processor {
	static Logger logger = Logger.getLogger(ReferenceLoader.class);
	
	private StoreBackendFactory storeFactory;
	
	static NamespaceHelper nh = new NamespaceHelper() {
		{
			associate("oml", "http://velravel.org/ns/200905/VelraVel");
			associate("story", "http://109lab.com/ns/categories/content/story");
			associate("context", "http://velravel.org/201107/Context");
			associate("suggest", "http://109lab.com/ns/categories/suggestions");

		}
	};
	
	/**
	 * This must be set before process runs, because process gets the store from this factory.
	 */
	public void setStoreFactory(StoreBackendFactory factory) {
		this.storeFactory = factory;
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		
		Message in = exchange.getIn();
		Message out = exchange.getOut();
	
		logger.debug("received a message !" + in.getBody());
		
		Document docIn = XMLObject.wrapObject(in.getBody()).getDocument();
		
		String collection = (String)in.getHeader("collection");
		
		StoreCollectionBackend store = storeFactory.getCollectionStore(collection);
		
		// References are matched at any depth, but only when they are direct children of an
		// oml:memories element.
		NodeList memoryNodes = XMLHelper.xpathLookupNodes(nh, docIn, "//oml:memories/oml:reference");
	
		for(int i = 0; i<memoryNodes.getLength(); i++) {
			Element memoryRefEl = (Element) memoryNodes.item(i);
			String memoryStoreId = memoryRefEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "ref");
			XMLObject memory = XMLObject.wrapObject(store.lookupObjectFile(memoryStoreId));
			// The loaded root element belongs to another DOM document, so it must be deep-imported
			// before it can replace the reference.
			Node memoryObjectNode = docIn.importNode(memory.getDocument().getDocumentElement(), true);
			
			memoryRefEl.getParentNode().replaceChild(memoryObjectNode, memoryRefEl);
			
			
		}
		
		logger.debug("object-list afetr loading memmories : " + XMLHelper.serialize(docIn));
		
		// The collection header is copied explicitly, because the out message does not start with
		// the input's headers.
		out.setHeader("collection", collection);
		out.setBody(XMLHelper.serialize(docIn));
		
	}

}
