package org.velravel.agent;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;

/**
 * Adds a temporary queue, "selfQueue". Messages sent to this queue will be handled via onMessage().
 */
public abstract class AbstractSelfPublishingAgent extends AbstractAgent {
    Queue selfQueue;
    MessageProducer selfProducer;
    
    
    @Override
    public void start() throws JMSException {
        super.start();
        
        // Created after super.start, so the control session and a started connection exist; the
        // temporary queue lasts only as long as the connection.
        selfQueue = controlSession.createTemporaryQueue();
        MessageConsumer consumer = controlSession.createConsumer(selfQueue);
        consumer.setMessageListener(this);
        
        selfProducer = controlSession.createProducer(selfQueue);
    }

    /**
     * Only usable after start; before it selfProducer is null.
     */
    public void selfPublish(Message result) throws JMSException {
        selfProducer.send(result);
    }

}
