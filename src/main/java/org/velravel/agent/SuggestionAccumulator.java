package org.velravel.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.messages.Publisher;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Element;

/**
 * This agent listens to output from suggestion agents.
 * 
 * Suggestions made by the StoryTagInferrerBean for the same story and tag type
 * are handed to a single delayed task, which waits for more suggestions
 * and then merges everything into a single Suggestion message and publishes it.
 *
 */
public class SuggestionAccumulator implements Processor {

	static Logger logger = Logger.getLogger(SuggestionAccumulator.class);
		
	Publisher publisher;
	
	ScheduledThreadPoolExecutor scheduler;

	//identifier <agent> + <story> + <tag-type>
	private static Map <String, DelayedObjectMergeTask> watchedSuggestions;

	static NamespaceHelper nh = new NamespaceHelper() {
	{

		associate("oml", "http://velravel.org/ns/200905/VelraVel");
		associate("story", "http://109lab.com/ns/categories/content/story");
		associate("context", "http://velravel.org/201107/Context");
		associate("suggest","http://109lab.com/ns/categories/suggestions");


	}
	};
	
	public SuggestionAccumulator() {
		watchedSuggestions = new HashMap<String, DelayedObjectMergeTask>();
		scheduler = new ScheduledThreadPoolExecutor(5);
	}
        
    public void setPublisher(Publisher publisher) {
    	this.publisher = publisher;
    }

	@Override
	public void process(Exchange exchange) throws Exception {
		
		Message in = exchange.getIn();
		String collection = (String) in.getHeader("collection");

		logger.debug("received a message");
		ArrayList<XMLObject> xmlObjects = new ArrayList<XMLObject>();
		XMLObject xmlIn = XMLObject.wrapObject(in.getBody());
		
		xmlObjects.add(xmlIn);
		
		Element suggestion = (Element)XMLHelper.xpathLookupNodes(nh, xmlIn.getDocument(), "//oml:object").item(0);
		String targetStory = suggestion.getAttributeNS("http://velravel.org/201107/Context", "what.subject");
		
		//determine which agent made this suggestion
		String suggestionAgent = suggestion.getAttributeNS("http://velravel.org/201107/Context", "who.agent");
		String suggestionIdentifier = suggestionAgent + ":" + targetStory;

		if (suggestionAgent.equals(StoryTagInferrerBean.class.getName())) {
			
			//branch suggestions based on agent, story & type of tag
			String suggestionTagType = 	suggestion.getAttributeNS("http://109lab.com/ns/categories/suggestions", "tag-type");
			suggestionIdentifier += ":" + suggestionTagType;
			
			//merging is delegated to one delayed task per identifier
			DelayedObjectMergeTask task;
			synchronized(watchedSuggestions) {
				task = watchedSuggestions.get(suggestionIdentifier);

				if (task == null) {
					logger.debug("task is null, creating a new one");
					task = new DelayedObjectMergeTask(suggestionIdentifier,publisher,watchedSuggestions, collection);
					watchedSuggestions.put(suggestionIdentifier, task);

				}
				else {
					logger.debug("task is not null, using previous one");
				}
			}

			
			synchronized(task) {
				task.addObject(XMLObject.wrapObject(suggestion), scheduler);
			}

		}

		
	}
	
}
