/*
 * Proposes weather readings for a story when notified of it. onMessage reads the story id and
 * collection from the XML payload, then asks the search service over a request-reply publisher
 * whether a weather suggestion already targets that story. Only if none exists does it load the
 * story, pick its single-day time intervals with computeStoryDates, fetch one weather element per
 * day with lookupWeatherForDate and publish the suggestion. init must run first, because it
 * creates the session and publisher that onMessage uses.
 */
package org.velravel.agent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.velravel.messages.Publisher;
import org.velravel.ns.NamespaceHelper;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.util.Misc;
import org.velravel.util.ResourceNotFoundException;
import org.velravel.util.Settings;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class WeatherAgent extends AbstractConfiguredAgent {

	static Logger logger = Logger.getLogger(WeatherAgent.class);

	Publisher searchPublisher;
	private Session session;
	
	@Override
	public void init(Settings settings) throws AgentInitalizationException {
		super.init(settings);
		try {
			
			// Non-transacted, auto-acknowledged session on the inherited connection, opened after
			// super.init has run; any JMS failure is rethrown as AgentInitalizationException.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			searchPublisher = new Publisher(session, "frontend.object.search");
	        
		} catch (JMSException e) {
			throw new AgentInitalizationException(e);
		}

	}

	@Override
	public void onMessage(Message message) {

		try {
			logger.debug("Weather Agent received a message ! " + message);
			// The payload is XML in the string property message, not in the body. Any failure from
			// here on ends in the catch at the bottom, so nothing is published for that message.
			String msgString = message.getStringProperty("message");
			Document msg = XMLHelper.parse(msgString);
			Element msgRoot = msg.getDocumentElement();
			String storyId = msgRoot.getAttribute("story-id");
			String collection = msgRoot.getAttribute("collection");
			
			logger.debug("collection "+collection);
			logger.debug("story id : "+storyId);
			
			//1. Lookup Story object
			StoreCollectionBackend store = StoreCollectionBackend.getCollectionStore(collection);
			
			//2. Check we don't already have a weather associated
			String searchString = 
				"<?xml version='1.0' encoding='UTF-8'?>"+
			    "<oml:search xmlns:oml='http://velravel.org/ns/200905/VelraVel' " +
			    	"xmlns:suggest='http://109lab.com/ns/categories/suggestions'>" +
			        "<oml:filter oml:field='oml:category'>" +
			            "<oml:value>http://109lab.com/ns/categories/suggestions</oml:value>" +
			        "</oml:filter>"+
			        "<oml:filter oml:field='suggest:agent'>" +
			            "<oml:value>weather</oml:value>" +
			        "</oml:filter>" +
			        "<oml:filter oml:field='suggest:target-object'>" +
			            "<oml:value>"+storyId.replace("&", "&amp;").replace("<", "&lt;")+"</oml:value>" +
			        "</oml:filter>" +
			    "</oml:search>";
			
			// The query above escapes & before < in the story id so that the &lt; it inserts is
			// not escaped a second time: a<b&c becomes a&lt;b&amp;c.
			TextMessage searchMsg = searchPublisher.createTextMessage();
			searchMsg.setStringProperty("collection", collection);
			searchMsg.setText(searchString);
			
			TextMessage responseMsg = (TextMessage) searchPublisher.sendWithReply(searchMsg);
			Element searchResult = XMLHelper.parse(responseMsg.getText()).getDocumentElement();
			// A reply without a total-hits attribute reads as an empty string, which parseInt
			// rejects, so the message ends in the outer catch.
			int totalHits = Integer.parseInt(searchResult.getAttribute("total-hits"));
			logger.debug("total hits : " + totalHits);
			
			//Do work only if we don't already have a weather for this story
			if(totalHits == 0){
				Document storyDoc = store.lookupExpandedObject(storyId);
				
				//3. Create suggestion object
				Document suggestionDoc = XMLHelper.parse(
						"<?xml version='1.0' ?>"+
						"<oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel' />");
				Element suggestionRoot = suggestionDoc.getDocumentElement();
				// The agent value weather and the story id set on this object are the same fields
				// the search above filters on.
				Element suggestion = suggestionDoc.createElementNS("http://velravel.org/ns/200905/VelraVel", "oml:object");
				suggestion.setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:category", "suggest");
				suggestion.setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:title", "Vous pourriez ajouter la météo dans votre histoire :");
				suggestion.setAttributeNS("http://109lab.com/ns/categories/suggestions", "suggest:agent", "weather");
				suggestion.setAttributeNS("http://109lab.com/ns/categories/suggestions", "suggest:target-object", storyId);
				suggestionRoot.appendChild(suggestion);
				Element form = suggestionDoc.createElementNS("http://109lab.com/ns/categories/suggestions", "suggest:form");
				suggestion.appendChild(form);
				Element dragZone = suggestionDoc.createElementNS("http://109lab.com/ns/categories/suggestions", "suggest:dragzone");
				form.appendChild(dragZone);
				
				ArrayList<Date> dates = computeStoryDates(storyDoc);
				
				// A story with no single-day interval produces no outgoing message at all.
				if(dates.size() != 0){
					for(int i=0; i < dates.size(); i++){
						
						logger.debug("processing date "+dates.get(i).toString());
						
						Element weather = lookupWeatherForDate(dates.get(i));
						// Each weather element comes from its own document and must be adopted
						// before it can be appended here.
						dragZone.appendChild(suggestionDoc.adoptNode(weather));
					}
					
					TextMessage outMessage = controlSession.createTextMessage(XMLHelper.serialize(suggestionDoc));
					outMessage.setStringProperty("collection", collection);
					
					logger.debug("out message : " + outMessage.getText());
					publishResult(outMessage);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Collects the start of each dc:temporal interval, written as start/end, whose two ends fall
	 * on the same calendar day. Example: X/ splits into one part and /Y has an empty first part,
	 * so both are skipped; a morning-to-evening interval on one day yields its morning start.
	 */
	public ArrayList<Date> computeStoryDates(Document storyDoc) throws XPathExpressionException{
		ArrayList<Date> dates = new ArrayList<Date>();
		
		NodeList nl = XMLHelper.xpathLookupNodes(new NamespaceHelper(), storyDoc,  "//oml:object//oml:reference/@dc:temporal");
		
		for(int i=0; i < nl.getLength(); i++){
			String[] memoryDates = nl.item(i).getNodeValue().split("/");
			
			if(memoryDates.length < 2 || memoryDates[0].equals("") || memoryDates[1].equals(""))
				continue;
			
			// The deprecated Date getters used below compare day, month and year in the JVM's
			// default time zone.
			Date d1 = Misc.parseDate(memoryDates[0]);
			Date d2 = Misc.parseDate(memoryDates[1]);
			
			//is same day
			if(d1.getDate() == d2.getDate() && d1.getMonth() == d2.getMonth() && d1.getYear() == d2.getYear())
				dates.add(d1);
		}
		
		return dates;
	}
	
	/**
	 * Downloads a daily history HTML page for the date and turns it into a weather element with
	 * the wunderground.xsl stylesheet. The page URL, the ISO-8601 date and the time rounded to the
	 * nearest hour are passed as stylesheet parameters.
	 */
	public Element lookupWeatherForDate(Date date) throws IOException, SAXException, XMLException, ResourceNotFoundException{
		String formattedDate = Misc.formatDate(date, "yyyy/MM/dd");
		
		URL datasource = new URL("http://www.wunderground.com/history/airport/LFLY/"+formattedDate+"/DailyHistory.html?req_city=Lyon&req_state=&req_statename=France");
		XMLObject adapterStylesheetFile = new XMLObject(Misc.getResourceStream("wunderground.xsl"));
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("source", datasource.toString());
		
		//Format as ISO-8601 date (e.g. Wed Nov 17 10:06:26 CET 2010 -> 2010-11-17T10:06:26)
		map.put("date", Misc.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss"));
		
		//If time minutes < 30 then return base hours (h:'00' a) else return h+1:'00' a
		if(date.getMinutes()<30){
			map.put("time", Misc.formatDate(date, "h:'00' a"));
		}
		else{
			// Cloned so the caller's Date is left untouched. Example: 10:06 gives 10:00 AM and
			// 10:45 gives 11:00 AM in an English locale; at 23:45 the lenient setHours(24) rolls
			// over to midnight of the next day.
			Date approximateTime = (Date)date.clone();
			approximateTime.setHours(date.getHours()+1);
			map.put("time", Misc.formatDate(approximateTime, "h:'00' a"));
		}
		
		// TagSoup parses the HTML page into SAX events so the XSLT can read it as XML.
		XMLReader xr = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
		
		SAXSource source = new SAXSource(xr, new InputSource(datasource.openStream()));
		source.setSystemId(datasource.toString());
        
		return XMLHelper.transform2Document(adapterStylesheetFile, source, map).getDocumentElement();
	}

}
