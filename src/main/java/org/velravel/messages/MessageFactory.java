package org.velravel.messages;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;

/**
 * Builds and reads the content of the messages exchanged by the agents
 */
public class MessageFactory {

	/**
	 * @return the XML text of a TextMessage as a document, null when there is no content
	 */
	public static Document getContentAsDocument(Message message) throws JMSException, XMLException {
		if (!(message instanceof TextMessage))
			return null;
		String text = ((TextMessage) message).getText();
		if (text == null || text.trim().length() == 0)
			return null;
		return XMLHelper.parse(text);
	}

	/**
	 * @return the file whose URI a message made by makeFileMessage holds
	 */
	public static File getContentAsFile(Message message) throws JMSException, URISyntaxException {
		return new File(new URI(((TextMessage) message).getText()));
	}

	public static Message makeFileMessage(Session session, File file) throws JMSException {
		return session.createTextMessage(file.toURI().toString());
	}
}
