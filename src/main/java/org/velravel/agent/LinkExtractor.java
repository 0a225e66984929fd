/*
 * Listens for messages that name a local HTML file, parses that file with an HTML SAX parser, and
 * turns every link the content handler reports into a new message. onMessage resolves the file
 * from the "filename" property and a base URL from "base-url", falling back to the file's own URL.
 * One parser is built in the constructor and reused, with a fresh handler set before each parse.
 * Each link is sent through the producer as a body-less message carrying source, target, type and
 * a timestamp.
 */
package org.velravel.agent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class LinkExtractor implements MessageListener {

	File store;

	XMLReader parser;

	Session session;
	MessageProducer linksProducer;

	public LinkExtractor(Session client, MessageProducer linksProducer)
			throws JMSException, SAXException {
		this.linksProducer = linksProducer;
		session = client;
		// The reader is loaded by class name, so construction throws SAXException if that parser
		// class cannot be found.
		parser = XMLReaderFactory
				.createXMLReader("hotsax.html.sax.SaxParser");
	}

	@Override
	public void onMessage(Message message) {
		File file;
		try {
			file = new File(message.getStringProperty("filename"));
		} catch (JMSException e2) {
			e2.printStackTrace();
			return;
		}
		URL url;
		try {
			// A missing "base-url" property yields null, which makes the URL constructor throw and
			// selects the fallback below.
			url = new URL(message.getStringProperty("base-url"));
		} catch (Exception e) {
			try {
				// Relative links then resolve against the file's location.
				url = file.toURI().toURL();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return;
			}
		}

		LinkListener linkListener = new LinkListener() {

			@Override
			public void linkExtracted(String source, String target, String type) {
				try {
					// A failed send is only printed, so parsing continues with the next link.
					Message linkMessage = session.createMessage();
					linkMessage.setStringProperty("source", source);
					linkMessage.setStringProperty("target", target);
					linkMessage.setStringProperty("type", type);
					linkMessage.setLongProperty("timestamp", System
							.currentTimeMillis());
					linksProducer.send(linkMessage);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}

			}

		};

		try {
			parser.setContentHandler(new org.velravel.html.LinkExtractor(url, linkListener));
			File input = new File(message.getStringProperty("filename"));
			FileReader reader = new FileReader(input);
			try {
				InputSource source = new InputSource(reader);
				parser.parse(source);
			} finally {
				// Closing in finally releases the file even when parsing throws.
				reader.close();
			}
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

}
