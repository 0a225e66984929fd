/*
 * Turns a JSON text into SAX events for the content handler, which must be set before parse. parse
 * opens a Jackson parser on the input source, wraps everything in the json root and hands the
 * first token to value. value walks objects and arrays depth first, and element opens one element
 * per member or array item and calls value back for its content. Example:
 * {"a":[1,{"b":null}],"c":"x"} gives <json><a>1</a><a><b/></a><c>x</c></json>.
 */
package org.velravel.xml;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * SAX reader of JSON documents: the document becomes one root element ("json"),
 * object members become elements named by their keys, array items become repeated
 * elements (named by the array's key, "item" at the top), values become text.
 * Invalid JSON is a SAXException.
 */
public class JsonXMLReader implements XMLReader {

	static final String ROOT = "json";
	static final String ITEM = "item";
	/**
	 * Shared by every element, because no JSON value ever becomes an attribute.
	 */
	static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

	ContentHandler contentHandler;
	ErrorHandler errorHandler;
	DTDHandler dtdHandler;
	EntityResolver entityResolver;
	Map<String, Object> properties = new HashMap<String, Object>();
	Map<String, Boolean> features = new HashMap<String, Boolean>();

	public void parse(InputSource input) throws IOException, SAXException {
		JsonFactory factory = new JsonFactory();
		JsonParser parser;
		// A character stream wins over a byte stream, whose encoding Jackson detects itself. With
		// neither stream, the system id must be an absolute URL.
		if (input.getCharacterStream() != null)
			parser = factory.createParser(input.getCharacterStream());
		else if (input.getByteStream() != null)
			parser = factory.createParser(input.getByteStream());
		else
			parser = factory.createParser(new URL(input.getSystemId()));
		try {
			contentHandler.startDocument();
			start(ROOT);
			// Empty input gives no token, so the document is just an empty json element.
			if (parser.nextToken() != null)
				value(parser, ITEM);
			end(ROOT);
			// A second top-level value, as in "1 2", is refused. By then the handler has already
			// seen endElement for json but gets no endDocument.
			if (parser.nextToken() != null)
				throw new SAXException("Unexpected content after the JSON value");
			contentHandler.endDocument();
		} catch (JsonParseException e) {
			throw new SAXException(e.getMessage(), e);
		} finally {
			parser.close();
		}
	}

	/**
	 * Emits the value the parser stands on; array items are named as the array
	 */
	void value(JsonParser parser, String name) throws IOException, SAXException {
		JsonToken token = parser.currentToken();
		if (token == JsonToken.START_OBJECT) {
			// The loop stops at END_OBJECT, the only token other than FIELD_NAME that Jackson
			// gives at this level.
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String key = parser.getCurrentName();
				// Moves onto the member's value, where element expects to start.
				parser.nextToken();
				element(parser, key);
			}
		} else if (token == JsonToken.START_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY)
				element(parser, name);
		} else if (token != JsonToken.VALUE_NULL) {
			char[] text = parser.getText().toCharArray();
			contentHandler.characters(text, 0, text.length);
		}
	}

	void element(JsonParser parser, String name) throws IOException, SAXException {
		// An array member opens no wrapper element. Each item becomes its own element under the
		// member's key, an empty array leaves no element at all, and nested arrays flatten.
		if (parser.currentToken() == JsonToken.START_ARRAY) {
			// repeated elements, one per item
			while (parser.nextToken() != JsonToken.END_ARRAY)
				element(parser, name);
			return;
		}
		start(name);
		value(parser, name);
		end(name);
	}

	void start(String name) throws SAXException {
		contentHandler.startElement("", name, name, NO_ATTRIBUTES);
	}

	void end(String name) throws SAXException {
		contentHandler.endElement("", name, name);
	}

	public void parse(String systemId) throws IOException, SAXException {
		parse(new InputSource(systemId));
	}

	public boolean getFeature(String name) {
		Boolean value = features.get(name);
		// Unset features read as false.
		return value != null && value;
	}

	public void setFeature(String name, boolean value) {
		features.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void setEntityResolver(EntityResolver resolver) {
		this.entityResolver = resolver;
	}

	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	public void setDTDHandler(DTDHandler handler) {
		this.dtdHandler = handler;
	}

	public DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	public void setContentHandler(ContentHandler handler) {
		this.contentHandler = handler;
	}

	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}
}
