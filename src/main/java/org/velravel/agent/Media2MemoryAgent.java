/*
 * Turns a media resource list into a list of memory placeholder objects. The XML content of the
 * incoming message is scanned for media metadata elements. Each one yields one oml:object of
 * category memory, which points back to its resource through an oml:resource reference. The whole
 * list goes out as one text message tagged with the same collection as the input.
 */
package org.velravel.agent;

import javax.jms.Message;

import org.apache.log4j.Logger;
import org.velravel.common.OMLTools;
import org.velravel.messages.MessageFactory;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generate t he basic memory objects from raw media eg media resources
 * 
 * The agent do not actually interact with any media or metadata. Instead is
 * acts as a high level filter generating the appropiate meory placeholders
 * based on a media resource list
 */

public class Media2MemoryAgent extends AbstractConfiguredAgent {

	protected static Logger logger = Logger.getLogger(Media2MemoryAgent.class);

	@Override
	public void onMessage(Message message) {
		try {
			String collection = message.getStringProperty("collection");
			Document mediaDoc = MessageFactory
					.getContentAsDocument(message);

			// A message without content is dropped here without being acknowledged.
			if (mediaDoc == null) {
				logger.error("Recieved message with no content");
				return;
			}

			Document objectDoc = OMLTools.newEmptyObjectListDoc();

			Element objectListEl = objectDoc.getDocumentElement();
			// Declaring both prefixes on the root element lets the serialized list carry the oml:
			// and memory: names.
			objectListEl.setAttribute("xmlns:oml",
					"http://velravel.org/ns/200905/VelraVel");
			objectListEl.setAttribute("xmlns:memory",
					"http://109lab.com/ns/categories/content/memory");

			NodeList list = mediaDoc.getElementsByTagNameNS(
					"http://velravel.org/ns/201103/media/", "metadata");

			logger.info("Found " + list.getLength()
					+ " resources for which to generate a memory object");

			// One object is made per metadata element, in document order; if there are no matches,
			// an empty object list is still published.
			for (int i = 0; i < list.getLength(); i++) {

				Element resourceEl = (Element) list.item(i);
				String resourceId = resourceEl.getAttributeNS(
						"http://velravel.org/ns/201103/media/", "id");

				Element objectEl = objectDoc.createElementNS(
						"http://velravel.org/ns/200905/VelraVel", "oml:object");
				// Every generated object is typed picture, whatever kind of media the resource is.
				objectEl.setAttributeNS("http://velravel.org/ns/200905/VelraVel",
						"oml:category", "memory");
				objectEl.setAttributeNS(
						"http://109lab.com/ns/categories/content/memory", "memory:type",
						"picture");

				Element resourceRefEl = objectDoc.createElementNS(
						"http://velravel.org/ns/200905/VelraVel", "oml:resource");
				resourceRefEl.setAttributeNS("http://velravel.org/ns/200905/VelraVel",
						"oml:ref", resourceId);

				objectEl.appendChild(resourceRefEl);

				objectListEl.appendChild(objectEl);

			}

			Message resultMessage = controlSession.createTextMessage(XMLHelper.serialize(objectDoc));
			resultMessage.setStringProperty("collection", collection);

			publishResult(resultMessage);

			// The message is acknowledged only after the result has been published; any exception
			// in the try block skips this and is only logged.
			message.acknowledge();


		} catch (Exception e) {
			logger.error(e);
		}

	}
}
