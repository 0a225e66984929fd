/*
 * Adapts a pair of JMS text messages to a command context. The request text and string properties
 * are read from the in message. Output is gathered in an in-memory buffer and is written as text
 * onto the out message, with variables set as its string properties. The out message gets its text
 * only when flushOutput runs, so writes made after that call do not reach it.
 */
package org.velravel.server.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class MessageCommandContext extends AbstractCommandContext {

	TextMessage inMessage;
	TextMessage outMessage;
	ByteArrayOutputStream outputBuffer;

	public MessageCommandContext(TextMessage inMessage, TextMessage outMessage) {
		this.inMessage = inMessage;
		this.outMessage = outMessage;
		this.outputBuffer = new ByteArrayOutputStream();
	}

	/**
	 * Closes the output and hands it on as the text of the out message
	 */
	@Override
	public void flushOutput() {
		super.flushOutput();
		try {
			// Decodes the whole buffer as UTF-8. Any failure is only printed and leaves the out
			// message text unchanged.
			outMessage.setText(outputBuffer.toString("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	public String getSubject() {
		return getVariable("subject");
	}

	public String getVariable(String name) {
		try {
			return inMessage.getStringProperty(name);
		} catch (JMSException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setVariable(String name, String value) {
		try {
			outMessage.setStringProperty(name, value);
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	public String getAction() {
		try {
			URI dest = new URI(inMessage.getJMSDestination()
					.toString());
			return new File(dest.getSchemeSpecificPart()).getName();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getRequestor() {
		try {
			return inMessage.getJMSReplyTo().toString();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public InputStream getRawInputStream() {
		try {
			// Encodes the request text again on each call, so every call returns a new stream
			// positioned at the start.
			return new ByteArrayInputStream(inMessage.getText().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public OutputStream getRawOutputStream() {
		return outputBuffer;
	}
}
