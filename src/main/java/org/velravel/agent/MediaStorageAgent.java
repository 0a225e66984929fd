/*
 * Stores media received over JMS into a named collection and reports the id it was stored under.
 * onMessage gets the content from a blob message's stream or, for a text message holding an XML
 * resource, by fetching the stream that the resource's id points to. It writes that stream to the
 * collection's backend with a metadata document built from the filename property. The final id
 * goes to the reply-to destination, if one is set, and the serialized metadata is then published
 * with the collection name as a property.
 */
package org.velravel.agent;

import com.zalsanex.client.StoreClient;
import com.zalsanex.connect.ResourceService;

import java.io.InputStream;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.BlobMessage;
import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.util.Settings;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;

public class MediaStorageAgent extends AbstractAgent {

	protected static Logger logger = Logger.getLogger(MediaStorageAgent.class);

	/**
	 * Resolves the oml prefix used in the XPath below.
	 */
	NamespaceHelper nh = new NamespaceHelper();

	@Override
	public void init(Settings settings) throws AgentInitalizationException {
		super.init(settings);

	}

	@Override
	public void onMessage(Message message) {

		try {
			String collection = message.getStringProperty("collection");
			String wantedResourceId = message.getStringProperty("resourceId");
			InputStream is = null;

			if (message instanceof BlobMessage) {
				BlobMessage blobMessage = (BlobMessage) message;
				is = blobMessage.getInputStream();
			} else if (message instanceof TextMessage) {
				// Assume that we got an xml resource
				TextMessage textMessage = (TextMessage) message;
				XMLObject xmlContent = new XMLObject(textMessage.getText());
				// The resource's oml:id attribute serves as the location passed to
				// ResourceService.
				String location = xmlContent.findValue(nh,
						"/oml:resource/@oml:id");

				// A client is created for each message and closed in the finally block, whatever
				// the fetch does.
				StoreClient client = new StoreClient(amqConnectionFactory.createConnection(), settings);
				try {
					is = ResourceService.getStream(settings, collection, location,
							client);
				} finally {
					client.close();
				}
			}

			// Any other message type leaves no stream; the exception is caught below and logged,
			// so no reply or publish follows.
			if (is == null) {
				throw new StoreException("Don't know how to handle message");
			}
			StoreCollectionBackend store = StoreCollectionBackend
					.getCollectionStore(collection);
			String filename = message.getStringProperty("filename");
			Document metaData = store.createMetaDataDocument(filename);
			logger.info("Reading resource '" + filename
					+ "' to be stored as " + wantedResourceId
					+ " into collection " + collection);
			// With a resourceId property the resource is stored under that id; without one the
			// store chooses the id it returns.
			String finalResourceId = wantedResourceId != null ? store
					.storeResource(wantedResourceId, metaData, is, false) : store
					.storeResource(metaData, is, false);
			logger.info("New resource stored as " + finalResourceId
					+ " into collection " + collection);
			// Send resulting resourceId back to requester
			Destination replyDestination = message.getJMSReplyTo();

			if (replyDestination != null) {
				Message responseMessage = controlSession.createMessage();
				responseMessage.setStringProperty("resourceId", finalResourceId);
				// Copying the request's correlation id lets the requester match this reply to its
				// request.
				responseMessage.setJMSCorrelationID(message
						.getJMSCorrelationID());
				producer.send(replyDestination, responseMessage);
			}

			Message textMessage = controlSession.createTextMessage(XMLHelper
					.serialize(metaData));
			textMessage.setStringProperty("collection", collection);
			publishResult(textMessage);
		} catch (StoreException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}

	}
}
