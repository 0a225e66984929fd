package org.velravel.server.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class MessageCommandContext extends AbstractCommandContext {

	TextMessage inMessage;
	TextMessage outMessage;
	ByteArrayOutputStream outputBuffer;

	public MessageCommandContext(TextMessage inMessage, TextMessage outMessage) {
		this.inMessage = inMessage;
		this.outMessage = outMessage;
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
			URL dest = new URL(new URL("queue://"), inMessage.getJMSDestination()
					.toString());
			return new File(dest.getPath()).getName();
		} catch (MalformedURLException e) {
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
