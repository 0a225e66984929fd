/*
 * Sends JMS messages to one queue of a given session. send delivers one way. sendWithReply goes
 * through send and then blocks on a reply queue of its own until a reply arrives or the timeout
 * passes.
 */
package org.velravel.messages;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.velravel.util.Misc;

/**
 * Sends messages to one queue, optionally waiting for the reply
 */
public class Publisher {

	static Logger logger = Logger.getLogger(Publisher.class);

	Session session;
	Destination destination;
	/**
	 * The number of milliseconds sendWithReply waits for a reply; a value of 0 makes the JMS
	 * receive wait without limit.
	 */
	long timeout = 5000;

	public Publisher(Session session, String queueName) throws JMSException {
		this.session = session;
		this.destination = session.createQueue(queueName);
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public TextMessage createTextMessage() throws JMSException {
		return session.createTextMessage();
	}

	public void send(Message message) throws JMSException {
		MessageProducer producer = session.createProducer(destination);
		try {
			producer.send(message);
		} finally {
			producer.close();
		}
	}

	/**
	 * Sends the message with a temporary reply queue and a correlation id,
	 * then waits for the reply up to the timeout
	 */
	public Message sendWithReply(Message message) throws JMSException, MessageWaitTimeoutException {
		TemporaryQueue replyQueue = session.createTemporaryQueue();
		// The queue is made for this call only, so the first message arriving on it is taken as
		// the reply.
		MessageConsumer consumer = session.createConsumer(replyQueue);
		try {
			String correlationId = Misc.uuid();
			message.setJMSReplyTo(replyQueue);
			message.setJMSCorrelationID(correlationId);
			send(message);
			Message reply = consumer.receive(timeout);
			if (reply == null)
				throw new MessageWaitTimeoutException("No reply from " + destination + " within " + timeout + " ms");
			return reply;
		} finally {
			// The consumer is closed before the delete, since JMS refuses to delete a temporary
			// queue that still has consumers.
			consumer.close();
			replyQueue.delete();
		}
	}
}
