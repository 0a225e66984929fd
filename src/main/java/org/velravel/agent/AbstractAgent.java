/*
 * Base for JMS agents on an ActiveMQ broker: subclasses implement onMessage and emit messages with
 * publishResult or sendControlMessage. init must run before start. It reads the broker URL and,
 * keyed by the subclass's canonical class name, the input and output queue lists from Settings,
 * then creates the connection and a control session. start starts the connection, creates one
 * shared producer, opens one session and consumer per input queue with this agent as listener, and
 * creates the output queues. stop stops, then closes, the connection.
 */
package org.velravel.agent;

import java.util.HashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.velravel.util.Settings;

public abstract class AbstractAgent implements MessageListener {
    static Logger logger = Logger.getLogger(AbstractAgent.class);

    /**
     * A separator is one colon, comma, semicolon or space, with optional spaces around it, so "a,
     * b;c" splits into a, b and c.
     */
    private static final String LIST_SPLIT = "[ ]*[:,; ][ ]*";

    String name;
    String brokerURI;
    ActiveMQConnectionFactory amqConnectionFactory;
    ActiveMQConnection connection;
    protected Session controlSession;
    private String[] inputQueueNames;
    /**
     * Maps each output queue name to its queue; filled in start and read by publishResult.
     */
    private HashMap<String, Destination> outputDestinations;
    private String[] outputDestinationNames;
    /**
     * Created with no destination, so every send names its destination.
     */
    protected MessageProducer producer;
    private String inputQueueList;
    private String outputQueueList;

    Settings settings;

    /**
     * initialise an agent<br/>
     * Reads the broker and queue settings and opens the connection<br/>
     * 
     * MUST be done before start
     * 
     * @throws AgentInitalizationException
     *             if the connection or control session cannot be created.
     */
    public void init(Settings settings) throws AgentInitalizationException {
        this.settings = settings;
        logger.info("[" + this.getClass() + "] " + "initializing");
        try {
            String agentClass = this.getClass().getCanonicalName();
            brokerURI = settings.getProperty("org.apache.activemq.brokerURL");
            // The key is the canonical class name plus ".in-queue", for example
            // org.velravel.agent.DummyAgent.in-queue; a missing property means the agent consumes
            // nothing.
            inputQueueList = settings.getProperty(agentClass + ".in-queue");
            outputQueueList = settings.getProperty(agentClass + ".out-queue");

            amqConnectionFactory = new ActiveMQConnectionFactory(brokerURI);
            // The connection does not deliver messages until start calls connection.start().
            this.connection = (ActiveMQConnection) amqConnectionFactory.createConnection();
            controlSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            logger.error(e);
            throw new AgentInitalizationException(e);
        }

    }

    /**
     * Starts the connection, listens on the input queues and prepares the output queues<br/>
     * 
     * @throws JMSException
     */
    public void start() throws JMSException {
        logger.info("[" + this.getClass() + "] " + "starting...");

        MessageConsumer consumer = null;
        Session consumerSession = null;

        connection.start();

        producer = controlSession.createProducer(null);

        if (inputQueueList != null) {
            inputQueueNames = inputQueueList.split(LIST_SPLIT);

            for (String inQueueName : inputQueueNames) {
                // Each input queue gets its own session; sessions and consumers are not kept in
                // fields and are closed along with the connection.
                consumerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                Queue inQueue = consumerSession.createQueue(inQueueName);
                consumer = consumerSession.createConsumer(inQueue);
                consumer.setMessageListener(this);
                logger.info("[" + this.getClass() + "] " + " listening on " + inQueueName);
            }
        }

        if (outputQueueList != null) {
            // Names keep their configured order, which is the order publishResult sends in.
            this.outputDestinationNames = outputQueueList.split(LIST_SPLIT);
            this.outputDestinations = new HashMap<String, Destination>();
            for (String outQueueName : this.outputDestinationNames) {
                Queue outQueue = controlSession.createQueue(outQueueName);
                this.outputDestinations.put(outQueueName, outQueue);
                logger.info("[" + this.getClass() + "] " + " publishing to " + outQueueName);
            }
        }

        logger.info("[" + this.getClass() + "] " + " started.");

    }

    /**
     * stop the agent gracefully.<br/>
     * 
     * @throws JMSException
     */
    public void stop() throws JMSException {
        logger.info("[" + this.getClass() + "] " + " stopping...");

        // A null connection, as before init, and repeated calls are both tolerated.
        if (connection != null) {
            if (connection.isStarted())
                connection.stop();

            if (!connection.isClosed())
                connection.close();
        }

        logger.info("[" + this.getClass() + "] " + " stopped.");
    }

    /**
     * return the agent name
     * 
     * @return
     */
    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        try {
            // Any failure, including a null connection before init, is swallowed, leaving only the
            // name field changed.
            connection.setClientID(name);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Sends the message to every output queue, or warns if there is none
     * 
     * @param result
     */
    public void publishResult(Message result) {
        // Sends the same message to each output queue in list order; a JMS error on one queue is
        // printed and the remaining queues are still tried.
        if (outputDestinationNames != null) {
            for (String outQueue : outputDestinationNames) {
                try {
                    logger.debug("Publishing to " + outQueue + " message:" + result);
                    producer.send(outputDestinations.get(outQueue), result);
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }
        } else {
            logger.warn("Agent " + getName() + " is trying to publish to non existant output");
        }
    }

    
    public void sendControlMessage(String collection,Message message) throws JMSException {    
        // Control messages always go to this one fixed topic, and the collection string property
        // is written onto the caller's message.
        Topic topic = controlSession.createTopic("backend.user.notification.filter");
        message.setStringProperty("collection", collection);
        if (message instanceof TextMessage)
            logger.debug("Sending controlMessage to "+topic + " ("+collection+") ["+((TextMessage)message).getText()+"]");
        producer.send(topic, message);
    }
}
