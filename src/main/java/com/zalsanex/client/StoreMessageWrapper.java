/*
 * Adapts either a JMS text message or an ActiveMQ blob message to the StoreMessage interface.
 * Callers can fill it from an HTTP request body or a string, and tag it with paging and collection
 * properties. Every JMSException or IOException raised underneath is rethrown wrapped in a
 * StoreException, so callers handle a single checked type.
 */
package com.zalsanex.client;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.BlobMessage;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.velravel.store.StoreException;

public class StoreMessageWrapper implements StoreMessage {
	/**
	 * Holds whichever message a constructor received; the typed getters and both content transfers
	 * test its runtime type instead of keeping a separate flag.
	 */
	Message wrappedMessage;
	private Logger logger = Logger.getLogger(StoreMessageWrapper.class);
	
	/**
	 * Package-private, unlike the public blob constructor, so only code in this package can wrap a
	 * text message.
	 */
	StoreMessageWrapper(TextMessage message) {
		wrappedMessage = message;
	}

	public StoreMessageWrapper(BlobMessage message) {
		wrappedMessage = message;
	}

	@Override
	public TextMessage getTextMessage() {
		// Returns null for a wrapped blob message, just as getBlobMessage returns null for a
		// wrapped text message.
		if(wrappedMessage instanceof TextMessage) {
			return (TextMessage) wrappedMessage;
		}
		
		return null;
	}

	@Override
	public BlobMessage getBlobMessage() {
		if (wrappedMessage instanceof BlobMessage) {
			return (BlobMessage) wrappedMessage;
		}
		
		return null;
	}

	@Override
	public void contextualizeMessage(HttpServletRequest httpRequest) throws StoreException {
		try {
			ServletTools.contextualizeMessage(wrappedMessage, httpRequest);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void transferContent(HttpServletRequest httpRequest) throws StoreException {
		try {
			// The whole body is buffered into a string, but it is copied into the message only
			// when the wrapped message is a TextMessage; a blob message is left unchanged.
			Reader httpContentReader = httpRequest.getReader(); 
		
			if(httpContentReader != null) {
				StringWriter sw = new StringWriter();
				IOUtils.copy(httpContentReader, sw);
				if(wrappedMessage instanceof TextMessage) {
					((TextMessage)wrappedMessage).setText(sw.toString());
				}
				// TODO: transfer HTTP content -> jms message for Blob messages
			}
		} catch (IOException e) {
			throw new StoreException(e);
		} catch (JMSException e) {
			throw new StoreException(e);
		}

	}
	
	@Override
	public void transferContent(String content) throws StoreException {
		try {
			// When the wrapped message is not a TextMessage, nothing is set and no error is
			// raised.
			if(wrappedMessage instanceof TextMessage) {
				((TextMessage)wrappedMessage).setText(content);
			}
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void setPage(int page) throws StoreException {
		try {
			// Numbers travel as string properties, so page 3 is stored as the string "3" under the
			// property name page; pageSize is stored the same way.
			wrappedMessage.setStringProperty("page", Integer.toString(page));
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void setPageSize(int pageSize) throws StoreException {
		try {
			wrappedMessage.setStringProperty("pageSize", Integer.toString(pageSize));
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void setCollection(String collection) throws StoreException {
		try {
			wrappedMessage.setStringProperty("collection", collection);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

}
