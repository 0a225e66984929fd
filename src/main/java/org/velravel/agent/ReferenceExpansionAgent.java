package org.velravel.agent;

import java.io.StringReader;
import java.io.StringWriter;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.velravel.store.OMLReferenceExpansionFilter;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.xml.XMLHelper;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This agent is responsible for replacing all object's URI references by their
 * actual object counterpart
 * 
 * Prior to executing this agent the request message must have :
 * <ul>
 * <li>a string property <b>collection</b> whose value is the id of a collection
 * accessible in the object store</li>
 * <li>a message body specifying the object to be expanded</li>
 * <li>a <b>JMSReplyTo</b> message property whose value inidicates the
 * destination to which the updated object should be send</li>
 * </ul>
 * 
 * Note that the any control property is ignored and the control message for
 * this agent will read like any other control message since the agent behaves
 * as any other one with an input mesage and an output message.
 */

public class ReferenceExpansionAgent extends AbstractConfiguredAgent {

	protected static Logger logger = Logger
			.getLogger(ReferenceExpansionAgent.class);

	@Override
	public void onMessage(Message origRequestMessage) {

		try {

			Destination replyDestination = origRequestMessage.getJMSReplyTo();

			if (replyDestination == null)
				return;

			TextMessage responseMessage = controlSession.createTextMessage();
			responseMessage.setJMSCorrelationID(origRequestMessage
					.getJMSCorrelationID());

			if (origRequestMessage instanceof TextMessage) {
				TextMessage requestMessage = (TextMessage) origRequestMessage;

				String collection = requestMessage
						.getStringProperty("collection");

				if (collection != null) {

					StringReader reader = new StringReader(requestMessage
							.getText());

					XMLReader xmlreader = XMLReaderFactory.createXMLReader();
					// keep external entities in message bodies from being resolved
					xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

					StoreCollectionBackend store = StoreCollectionBackend
							.getCollectionStore(collection);

					OMLReferenceExpansionFilter filter = new OMLReferenceExpansionFilter(
							store);

					filter.setParent(xmlreader);

					SAXSource source = new SAXSource(filter, new InputSource(
							reader));

					StringWriter writer = new StringWriter();

					XMLHelper.serialize(source, writer);

					filter.close();

					responseMessage.setStringProperty("collection", collection);
					responseMessage.setText(writer.toString());

				}

				logger.debug(" Publishing results to : "+ replyDestination);

			}
			
			producer.send(replyDestination, responseMessage);

		} catch (StoreException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}

	}
}
