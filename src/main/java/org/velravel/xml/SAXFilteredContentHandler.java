/*
 * Replays SAX events onto an XMLStreamWriter, so a SAX source can be written out through StAX. A
 * namespaced name takes its prefix from the writer's namespace context first and then from its
 * qualified name. An element with no prefix from either source sets the writer's default
 * namespace. xmlns attributes, document start and end, and prefix mappings write nothing here.
 * Stream errors are wrapped in SAXException so they abort the parse.
 */
package org.velravel.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML -> JSON content 
 *
 */
public class SAXFilteredContentHandler extends DefaultHandler {

	XMLStreamWriter target;
	
	public SAXFilteredContentHandler(XMLStreamWriter target) {
		this.target = target;
	}
	
	@Override
	public void characters(char[] text, int start, int length)
			throws SAXException {
		try {
			target.writeCharacters(text, start, length);
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
		
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localname, String qName,
			Attributes atts) throws SAXException {

		// Read before any write; its bindings decide the prefix of each namespaced element and
		// attribute below.
		NamespaceContext nc = target.getNamespaceContext();
		try {
			if ("".equals(uri)) 
				target.writeStartElement(localname);
			else {
				String finalPrefix = nc.getPrefix(uri);
				// Example: qName "a:item" whose URI has no binding in the writer gets prefix "a".
				if (finalPrefix == null)
					finalPrefix = getPrefix(qName);
				if (finalPrefix == null) {
		            // Set the default ns
					target.setDefaultNamespace(uri);
					target.writeStartElement(localname);
		        }
				else {
					target.writeStartElement(finalPrefix,localname,uri);
				}
			}
			for (int i=0; i<atts.getLength(); i++) {
				String attQName = atts.getQName(i);
				String attUri = atts.getURI(i);
				String attLocalName = atts.getLocalName(i);
				String value = atts.getValue(i);
				// namespace declarations ignored
				if (!attQName.startsWith("xmlns")) {
					// Attributes without a namespace URI are written by local name alone.
					if ("".equals(attUri)) {
						target.writeAttribute(attLocalName,value);
					}
					else {
						// Unlike elements there is no default-namespace branch; if neither source
						// yields a prefix, null is passed as the prefix.
						String finalPrefix = nc.getPrefix(attUri);
						if (finalPrefix == null)
							finalPrefix = getPrefix(attQName);
						target.writeAttribute(finalPrefix,attUri,attLocalName,value);
					}
				}
			}	
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	
	/**
	 * Text before the first colon, or null when there is no colon or it comes first: "x:y" gives
	 * "x", "y" gives null.
	 */
	private String getPrefix(String qName) {
		String prefix = null;
		int colon = qName.indexOf(':');
		if (colon>0)
			prefix = qName.substring(0, colon);
		return prefix;
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// handled by XMLStreamWriter
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		// not handled by XMLStreamWriter
	}
	
	/**
	 * Closes whatever element the writer has open; the SAX names are not compared with it.
	 */
	@Override
	public void endElement(String uri, String localname, String qname)
			throws SAXException {
		try {
			target.writeEndElement();
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
		finally {
		}

	}

	/**
	 * Whitespace marked ignorable is still written as ordinary text.
	 */
	@Override
	public void ignorableWhitespace(char[] text, int start, int length)
			throws SAXException {
		characters(text, start, length);
	}

	/**
	 * The parameter named target hides the field, hence this.target for the writer.
	 */
	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		try {
			this.target.writeProcessingInstruction(target, data);
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void startDocument() throws SAXException {
	}
	

}
