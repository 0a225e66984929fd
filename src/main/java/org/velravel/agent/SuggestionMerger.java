/*
 * Looks up an earlier suggestion for the same story and tag type and appends it to the incoming
 * one. The first oml:object of the incoming message gives the story and tag type. lookupSuggestion
 * searches the collection store for an object from StoryTagInferrerBean with those values and
 * returns it, or null. A match's root element is appended under the incoming document's root. The
 * serialized document goes to the out message with the collection header. setStoreFactory must be
 * called before process, because lookupSuggestion reads storeFactory.
 */
package org.velravel.agent;

import com.zalsanex.ns.categories.Suggestion;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.apache.lucene.search.Query;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.Context;
import org.velravel.ns.NamespaceHelper;
import org.velravel.search.OMLQueryBuilder;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SuggestionMerger implements Processor {

	static Logger logger = Logger.getLogger(SuggestionMerger.class);
	
	private StoreBackendFactory storeFactory;

	static NamespaceHelper nh = new NamespaceHelper() {
		{

			associate("oml", "http://velravel.org/ns/200905/VelraVel");
			associate("story", "http://109lab.com/ns/categories/content/story");
			associate("context", "http://velravel.org/201107/Context");
			associate("suggest","http://109lab.com/ns/categories/suggestions");

		}
	};


    public void setStoreFactory(StoreBackendFactory factory) {
    	
    	storeFactory = factory;
    }

    /*
	 * adds a previously stored suggestion for the same story and tag type
	 * to the accumulated suggestions
	 */
	@Override
	public void process(Exchange exchange) throws Exception {

		Message in = exchange.getIn();	
		Message out = exchange.getOut();

		logger.debug("received a message !" + in.getBody());
		
		XMLObject xmlIn = XMLObject.wrapObject(in.getBody());
		
		String collection = (String) in.getHeader("collection");
		
		// Only the first oml:object is read. If there is none, item(0) gives null and the
		// attribute reads below throw a NullPointerException.
		Element firstSuggestion = (Element)XMLHelper.xpathLookupNodes(nh, xmlIn.getDocument(), "//oml:object").item(0);
		String targetStory = firstSuggestion.getAttributeNS("http://velravel.org/201107/Context", "what.subject");
		String tagType = 	firstSuggestion.getAttributeNS("http://109lab.com/ns/categories/suggestions", "tag-type");
		
		//try to find a suggestion for this document
		XMLObject previousSuggestion = lookupSuggestion (tagType, collection, targetStory); 
			
		// With no earlier suggestion, the incoming document is passed on unchanged apart from
		// being serialized.
		if (previousSuggestion != null) {
				
			Document docIn = xmlIn.getDocument();
			Element rootIn = docIn.getDocumentElement();

			// importNode with deep set to true copies the stored root and all its descendants into
			// docIn. A node owned by another Document cannot be appended directly.
			rootIn.appendChild (
					docIn.importNode( previousSuggestion.getDocument().getDocumentElement(),true));
		}

		// The out message is separate from the in message, so the collection header is set again
		// for later steps.
		out.setHeader("collection", collection);
		out.setBody(XMLHelper.serialize(xmlIn.getDocument()));
		
	}
	
	
	private XMLObject lookupSuggestion (String tagType, String collection, String targetObject) throws StoreException, IOException, XPathExpressionException, XMLException{
		
		
		logger.debug("looking for suggestion in collection " + collection
				+ " \n story " + targetObject 
				+ "\n tag type " + tagType);
		
		
		XMLObject suggestion = null;
		//look in the store
		StoreCollectionBackend store = storeFactory.getCollectionStore(collection);
		
		// All three filters must match: the subject is the target story, the agent is
		// StoryTagInferrerBean's fully qualified class name, and the tag type is the same.
		Query q = 	new OMLQueryBuilder()
						.addFilter(new UnambiguousTerm(Context.XMLNS_URI, "what.subject"), new String[]{targetObject})
						.addFilter(new UnambiguousTerm(Context.XMLNS_URI, "who.agent"), new String[]{StoryTagInferrerBean.class.getName()})
						.addFilter(new UnambiguousTerm(Suggestion.XMLNS_URI,"tag-type"), new String[]{tagType})
						.create();
		
		//try to match this query
		XMLObject searchResult = store.search(q,1,1,null,true);
		
		//extract the store-id (backend) from search result
		String suggestionId = 
				XMLHelper.xpathLookupValue(nh, searchResult.getDocument(), "//oml:object/@oml:store-id");
		
		// A null value from the store-id lookup means no stored suggestion matched, and null is
		// returned.
		if (suggestionId!=null) {
			logger.debug("found previous suggestion " +  suggestionId);
			// The full stored object is fetched by its store-id instead of using the search result
			// document.
			suggestion = XMLObject.wrapObject(store.lookupObjectFile(suggestionId));
		}
		
		return suggestion;
	}
	
}
