/*
 * Deletes the objects listed in an incoming XML message from the store of that message's
 * collection. Each object element's store-id is removed in turn within one open index-writer
 * session. Each removed object element is then republished on its own as a result message carrying
 * the same collection.
 */
package org.velravel.agent;

import javax.jms.Message;

import org.apache.log4j.Logger;
import org.velravel.messages.MessageFactory;
import org.velravel.store.Configuration;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.util.Settings;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ObjectDeleteAgent extends AbstractAgent {

	protected static Logger logger = Logger.getLogger(ObjectDeleteAgent.class);

	Configuration omlConfig;

	@Override
	public void init(Settings settings) throws AgentInitalizationException {

		// Base initialization runs first; if building the store configuration fails, init aborts
		// with AgentInitalizationException.
		super.init(settings);

		try {
			omlConfig = new Configuration(settings);
		} catch (Exception e) {
			logger.error(e);
			throw new AgentInitalizationException(e);
		}
	}

	@Override
	public void onMessage(Message message) {

		try {

			String collection = message.getStringProperty("collection");
			StoreCollectionBackend store = StoreCollectionBackend
					.getCollectionStore(collection);

			Document doc = MessageFactory
					.getContentAsDocument(message);
			// A message without content returns here and is never acknowledged.
			if (doc == null) {
				logger.error("Recieved message with no content");
				return;
			}

			NodeList list = doc.getElementsByTagNameNS(
					"http://velravel.org/ns/200905/VelraVel", "object");

			logger.info("Found " + list.getLength()
					+ " objects to be deleted from " + message.getJMSDestination());

			// The writer stays open for the whole loop, so all removals share one session that
			// closes after the last object.
			store.openIndexWriter();
			for (int i = 0; i < list.getLength(); i++) {
				Element object = (Element) list.item(i);
				String storeId = object.getAttributeNS(
						"http://velravel.org/ns/200905/VelraVel", "store-id");
				store.removeObject(storeId);
				
				// Only the single object element is serialized, so one result message goes out for
				// each deleted object.
				Message outMessage = controlSession.createTextMessage(XMLHelper.serialize(object));
				outMessage.setStringProperty("collection", collection);
				publishResult(outMessage);
				
			}
			store.closeIndexWriter();

			// Reached only when every removal and publish has succeeded; otherwise the exception
			// is logged and the message stays unacknowledged.
			message.acknowledge();

		} catch (StoreException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}

	}

}
