package org.velravel.agent;

import javax.jms.Message;

import org.apache.log4j.Logger;
import org.velravel.messages.MessageFactory;
import org.velravel.store.Configuration;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.util.Settings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Simple thumbnail agent that listens to velravel messages and
 * pre-generates thumbnails in the store for the referenced objects
 *
 */
public class ThumbnailAgent extends AbstractAgent {

	protected static Logger logger = Logger.getLogger(ThumbnailAgent.class);

    Configuration omlConfig;
    
    @Override
    public void init(Settings settings)
            throws AgentInitalizationException {



        super.init(settings);

        try {

            omlConfig = new Configuration(settings);


        } catch (Exception e) {
            logger.error(e);
            throw new AgentInitalizationException(e);
        }

    }

    /**
     * On Message
     *
     *
     * Generates a thumbnail for each object with a store-id in the message,
     * within the collection's store
     */
    @Override
    public void onMessage(Message message) {

        try {

            String collection = message.getStringProperty("collection");
            StoreCollectionBackend store = StoreCollectionBackend.getCollectionStore(collection);

            Document doc = MessageFactory.getContentAsDocument(message);

            if (doc == null) {
                logger.error("Recieved message with no content");
                return;
            } else {

                //collect the objects in the message
                NodeList list = doc.getElementsByTagNameNS("http://velravel.org/ns/200905/VelraVel", "object");

                logger.info("Found " + list.getLength() + " objects for which to pre-generate thumbnails");
                //for each object, generate a thumbnail so we warm up the store for front-end request
                for (int i = 0; i < list.getLength(); i++) {
                    Element object = (Element)list.item(i);
                    String storeId = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");

                    if (storeId != null && !storeId.isEmpty()) {
                        logger.debug("Pregenerating thumbnail for " + storeId);
                        store.getThumbnailResourceForObject(storeId);
                    }
                }

                //ack the message
                message.acknowledge();

            }
        } catch (StoreException e) {

            logger.error(e);

        } catch (Exception e) {

            logger.error(e);

        }
    }
}
