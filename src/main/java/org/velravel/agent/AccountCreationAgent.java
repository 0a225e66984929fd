/*
 * Handles account creation requests by making sure the requesting user's collection index
 * directory exists. When the request names a reply destination, it answers with a boolean status
 * property that carries the request's correlation ID.
 */
package org.velravel.agent;

import java.io.File;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import org.apache.log4j.Logger;
import org.velravel.util.Settings;

public class AccountCreationAgent extends AbstractConfiguredAgent {
    static Logger logger = Logger.getLogger(AccountCreationAgent.class);

    MessageProducer resultProducer;

    @Override
    public void init(Settings settings) throws AgentInitalizationException {
        super.init(settings);
        try {
            // A producer with no fixed destination, so each reply can go to whatever reply-to
            // destination its request carries.
            resultProducer = controlSession.createProducer(null);
        } catch (Exception e) {
            throw new AgentInitalizationException(e);
        }
    }

    @Override
    public void onMessage(Message requestMessage) {
        boolean status = false;
        try {
            String username = requestMessage.getStringProperty("username");
            File userDir = this.omlConfig.getCollectionIndexDirectory(username);
            userDir.mkdirs();
            // mkdirs returns false when the directory already exists, so success is judged by
            // isDirectory. Any exception above leaves status false.
            status = userDir.isDirectory();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Destination replyDestination = null;
        try {
            replyDestination = requestMessage.getJMSReplyTo();
        } catch (JMSException e) {
            e.printStackTrace();
        }
        
        // Requests with no reply-to, or whose reply-to could not be read, get no answer.
        if (replyDestination != null) {
            try {
                Message responseMessage = controlSession.createMessage();
                responseMessage.setJMSCorrelationID(requestMessage.getJMSCorrelationID());
                responseMessage.setBooleanProperty("status", status);

                resultProducer.send(replyDestination,responseMessage);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }

}
