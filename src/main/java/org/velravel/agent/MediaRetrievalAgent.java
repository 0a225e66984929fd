package org.velravel.agent;

import java.io.InputStream;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.BlobMessage;
import org.apache.log4j.Logger;
import org.velravel.common.JSONProperties;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.util.Settings;

/**
 * 
 * Prior to executing this agent the request message must have :
 * <ul>
 * <li>a string property <b>collection</b> whose value is the id of a collection
 * accessible in the object store</li>
 * <li>a <b>resourceType</b> attribute indicating the media type to retriever :
 * valid values are image/embedded. The default value is image</li>
 * <li>a <b>resourceId</b> attribute whose value is the id of the managed
 * resource to be retrieve</li>
 * <li>a <b>resourceFormat</b> attribute whose value indicates the format for
 * which the resource should be scaled to</li>
 * <li>a <b>resourceSize</b> attribute whose value indicates the size to which the
 * resource should be scaled to</li>
 * <li>a <b>JMSReplyTo</b> message property whose value indicates the
 * destination to which to serialize the resulting media</li>
 * </ul>
 */
public class MediaRetrievalAgent extends AbstractAgent {

	protected static Logger logger = Logger
			.getLogger(MediaRetrievalAgent.class);

	@Override
	public void init(Settings settings) throws AgentInitalizationException {
		super.init(settings);
	}

	@Override
	public void onMessage(Message message) {

		try {

			String collection = message.getStringProperty("collection");
			StoreCollectionBackend store = StoreBackendFactory.getFactory()
					.getCollectionStore(collection);

			String resourceType = message.getStringProperty("resourceType");

			if (resourceType == null) {
				resourceType = "image";
			}

			String resourceId = message.getStringProperty("resourceId");
			String resourceFormat = message.getStringProperty("resourceFormat");
			String resourceSize = message.getStringProperty("resourceSize");

			InputStream is;
			if ("image".equals(resourceType)) {
				is = store.loadResource(resourceId, resourceSize,
						resourceFormat);
			} else {
				Properties spec = new Properties();
				spec.setProperty("objectId", message
						.getStringProperty("objectId"));
				is = store.loadResource(resourceId, spec);
			}

			Destination replyDestination = message.getJMSReplyTo();

			if (replyDestination != null) {
				BlobMessage responseMessage = ((ActiveMQSession) controlSession)
						.createBlobMessage(is);
				responseMessage.setJMSCorrelationID(message
						.getJMSCorrelationID());
				producer.send(replyDestination, responseMessage);
			} else {
				logger.info("No rely destination for resource");
			}

			JSONProperties notification = new JSONProperties();

			notification.setProperty("action", "updated");
			notification.setProperty("resourceId", resourceId);
			notification.setProperty("resourceType", resourceType);
			notification.setProperty("resourceSize", resourceSize);

			TextMessage notificationMessage = controlSession
					.createTextMessage(notification.toString());
			notificationMessage.setStringProperty("contentType",
					"text/json");

			sendControlMessage(collection, notificationMessage);

		} catch (StoreException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}

	}

}
