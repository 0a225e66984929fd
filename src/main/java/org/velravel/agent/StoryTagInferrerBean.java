package org.velravel.agent;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.store.StoreException;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/* tries to suggest possible tags given a memory object
 * and tries to suggest possible tag-relates given a tag object
 */
public class StoryTagInferrerBean implements Processor {

	static Logger logger = Logger.getLogger(StoryTagInferrerBean.class);
	

	/**
	 * Prefixes for the XPath lookups below. "//oml:context" and "context:object/oml:reference"
	 * resolve only through the oml and context entries.
	 */
	static NamespaceHelper nh = new NamespaceHelper() {
		{
							
			associate("oml", "http://velravel.org/ns/200905/VelraVel");
			associate("memory", "http://109lab.com/ns/categories/content/memory");
			associate("context", "http://velravel.org/201107/Context");
			associate("suggest", "http://109lab.com/ns/categories/suggestions");

		}
	};
	
	
	public StoryTagInferrerBean() {
		
	}
	
	
	@Override
	public void process(Exchange exchange) throws Exception {
		
		Message in = exchange.getIn();	
		Message out = exchange.getOut();
		
		// Only the first oml:context in the body is used, and one must exist. getAttributeNS
		// returns an empty string, not null, when what.collection is absent, so an empty
		// collection is passed on.
		Document docIn = XMLObject.wrapObject(in.getBody()).getDocument();
		Element context = (Element) XMLHelper.xpathLookupNodes(nh, docIn, "//oml:context").item(0);
		String collection = context.getAttributeNS("http://velravel.org/201107/Context", "what.collection");
		
		//make a root element for the suggestion document
		Document suggestionList = XMLHelper.parse("<?xml version='1.0' ?><oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel' />");
		suggestionList.getDocumentElement().setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:collection", collection);

		//get argument and its category
		Element object = (Element) XMLHelper.xpathLookupNodes(nh, context,"context:object/oml:reference").item(0);
		
		// The category is matched by exact string. A memory gets three stubs, in the order
		// locations, people, events. A location or people tag gets one stub with a filter. Any
		// other category, or none, leaves the list root without children.
		String argumentCategory = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "category");
		
		if (argumentCategory.equals("http://109lab.com/ns/categories/content/memory")) {
			
			// suggest places for a memory
			Element locationSuggestion = createSuggestionStub(context, suggestionList, "http://velravel.org/ns/Categories/locations");
			createCandidateFromMemory(locationSuggestion, object, "http://velravel.org/ns/Categories/locations");
				
			// suggest people for a memory
			Element peopleSuggestion = createSuggestionStub(context, suggestionList, "http://velravel.org/ns/Categories/people");
			createCandidateFromMemory(peopleSuggestion, object, "http://velravel.org/ns/Categories/people");	
			
			// suggest events for a memory
			Element eventSuggestion = createSuggestionStub(context, suggestionList, "http://velravel.org/ns/Categories/events");
			createCandidateFromMemory(eventSuggestion, object, "http://velravel.org/ns/Categories/events");		
			
		
		} 
		else if (argumentCategory.equals("http://velravel.org/ns/Categories/locations") || argumentCategory.equals("http://velravel.org/ns/Categories/people")) {
		
			//suggest related tag-types for a tag
			Element tagSuggestion = createSuggestionStub(context, suggestionList, argumentCategory);
			createFilterFromStoryTag(tagSuggestion, object);
			
		}

		// SuggestionMerger reads the collection header to choose its store.
		out.setBody(XMLHelper.serialize(suggestionList));
		out.setHeader("collection", collection );
		logger.debug("out body " + out.getBody());
		
		
	}


	/**
	 * Wraps one suggest:story-tag carrying the tag's oml:ref in a filters element. The merge
	 * action comes from the context what.action attribute that createSuggestionStub copied, so the
	 * stub must be built first.
	 */
	private void createFilterFromStoryTag(Element suggestion, Element tag) throws Exception {

		String tagRef = tag.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "ref");
		
		Element filters = suggestion.getOwnerDocument().createElementNS("http://109lab.com/ns/categories/suggestions", "filters");
		
		Element tagNode = suggestion.getOwnerDocument().createElementNS("http://109lab.com/ns/categories/suggestions", "suggest:story-tag");
		tagNode.setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:ref", tagRef);
		
		String mergeAction = determineMergeAction(suggestion.getAttributeNS("http://velravel.org/201107/Context", "what.action"));
		tagNode.setAttribute("merge-action",mergeAction);
		
		filters.appendChild(tagNode);
		suggestion.appendChild(filters);
		
	}


	/**
	 * tagType must be one of the three categories handled below. Any other value leaves tags null,
	 * and the split fails.
	 */
	private void createCandidateFromMemory(Element suggestion, Element memory, String tagType) throws Exception {
		
		//determine the originating memory
		String memoryRef = memory.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "ref");
		
		String tags = null;
		
		if (tagType.equals("http://velravel.org/ns/Categories/locations")) {
			// get tags from this memory
			tags = memory.getAttributeNS("http://109lab.com/ns/categories/content/memory", "locations");
		}
		else if (tagType.equals("http://velravel.org/ns/Categories/people")) {
			tags = memory.getAttributeNS("http://109lab.com/ns/categories/content/memory", "people");
		}
		else if (tagType.equals("http://velravel.org/ns/Categories/events")) {
			tags = memory.getAttributeNS("http://109lab.com/ns/categories/content/memory", "events");
		}
		

		//split for spaces
		String[] tagsList = tags.split("[ ]+");
		
		Element candidates = suggestion.getOwnerDocument().createElementNS("http://109lab.com/ns/categories/suggestions", "suggest:candidates");
		Element memoryNode = suggestion.getOwnerDocument().createElementNS("http://109lab.com/ns/categories/suggestions", "suggest:memory-tags");
		memoryNode.setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:ref", memoryRef);

		// Splitting on runs of spaces still yields an empty first element for a leading space: " a
		// b" gives "", "a", "b". An empty attribute yields one empty element and so no references.
		// Tabs and newlines do not separate tags.
		for (int i = 0; i < tagsList.length; i++) {
			if (!tagsList[i].equals("")) {
			Element tag = suggestion.getOwnerDocument().createElementNS("http://velravel.org/ns/200905/VelraVel", "oml:reference");
			tag.setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:ref", tagsList[i]);

			memoryNode.appendChild(tag);

			logger.debug("adding tag candidate " + tagsList[i] + " for memory " + memoryRef);
			}
		}


		//add merge action determined from context
		String action = suggestion.getAttributeNS("http://velravel.org/201107/Context", "what.action");
		String mergeAction = determineMergeAction(action);
		memoryNode.setAttribute("merge-action",mergeAction);

		//add the memory tags node
		candidates.appendChild(memoryNode);
		
		suggestion.appendChild(candidates);
	}


	/**
	 * Substring checks, in this order: "added" gives add, "unlinked" gives remove, "changed" gives
	 * overwrite. A value containing both "add" and "unlink" gives add. Anything else, including an
	 * empty action, returns null.
	 */
	private static String determineMergeAction(String action) {
		
		String mergeAction = null;
		
		if (action.contains("add")) {
			mergeAction = "add";
		}
		else if (action.contains("unlink")) {
			mergeAction = "remove";
		}
		else if (action.contains("changed")) {
			mergeAction = "overwrite";
		}
		return mergeAction;
	}


	/**
	 * Every context attribute is copied into the context namespace by its local name. Attributes
	 * from different namespaces that share a local name collapse into the one copied last. The
	 * fixed attributes are set after the copy, so they override copied values. what.subject,
	 * who.agent and tag-type are the keys SuggestionMerger searches on.
	 */
	private Element createSuggestionStub(Element context, Document suggestionList, String tagType) throws XPathExpressionException, StoreException, IOException, XMLException {
		
		Element suggestion = suggestionList.createElementNS("http://velravel.org/ns/200905/VelraVel", "oml:object");
		
		NamedNodeMap contextAttr = context.getAttributes();
		
		for (int i = 0; i < contextAttr.getLength(); i++) {
			Attr attribute = (Attr)contextAttr.item(i);
			suggestion.setAttributeNS("http://velravel.org/201107/Context", "context:" + attribute.getLocalName(), attribute.getValue());
		}
		
		
		suggestion.setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:category", "http://109lab.com/ns/categories/suggestions");
		// Renaming this class changes this value, and SuggestionMerger then stops finding
		// suggestions stored under the old name.
		suggestion.setAttributeNS("http://velravel.org/201107/Context", "context:who.agent", StoryTagInferrerBean.class.getName());
		
		suggestion.setAttributeNS("http://109lab.com/ns/categories/suggestions", "tag-type", tagType);
		suggestionList.getDocumentElement().appendChild(suggestion);
		
		return suggestion;
		
	}

}
