/*
 * Checked exception that wraps StAX, I/O, transformation, SAX, parser setup and XPath failures as
 * its cause.
 */
package org.velravel.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * One constructor per accepted cause type; each keeps the original as cause, and its message
	 * is the cause's toString.
	 */
	public XMLException(XMLStreamException e) {
		super(e);
	}

	public XMLException(IOException e) {
		super(e);
	}
	
	public XMLException(TransformerException e) {
		super(e);
	}

	public XMLException(SAXException e) {
		super(e);
	}

	public XMLException(ParserConfigurationException e) {
		super(e);
	}
	
	public XMLException(XPathExpressionException e) {
		super(e);
	}

}
