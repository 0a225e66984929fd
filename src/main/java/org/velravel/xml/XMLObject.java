package org.velravel.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.velravel.ns.NamespaceHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public class XMLObject {
	Object wrappedObject;
	URI baseURI;

	/**
	 * Constructs an XML object from a String
	 * 
	 * @param xmlString
	 */
	public XMLObject(String xmlString) {
		this.wrappedObject = xmlString;
	}

	/**
	 * Constructs an XML object from a File.
	 * 
	 * @param xmlFile File to link to
	 */
	public XMLObject(File xmlFile) {
		this.wrappedObject = xmlFile;
		// The base URI lets relative references in the content resolve against the file's
		// location.
		this.baseURI = xmlFile.toURI();
	}

	/**
	 * Constructs an XML object based on a URL
	 * 
	 * @param xmlURL
	 */
	public XMLObject(URL xmlURL) {
		this.wrappedObject = xmlURL;
		try {
			// If the URL is not a valid URI, the base URI stays null and the object is still
			// usable.
			this.baseURI = xmlURL.toURI();
		} catch (URISyntaxException e) {
		}
	}

	/**
	 * Constructs an XML object that reads from a stream.
	 * 
	 * @param xmlStream
	 */
	public XMLObject(InputStream xmlStream) {
		this.wrappedObject = xmlStream;
	}

	/**
	 * Constructs an XML object that writes to a stream.
	 * 
	 * @param xmlStream
	 */
	public XMLObject(OutputStream xmlStream) {
		this.wrappedObject = xmlStream;
	}

	/**
	 * Constructs an XML Object from a DOM document.
	 * 
	 * @param xmlDOM
	 */
	public XMLObject(Document xmlDOM) {
		this.wrappedObject = xmlDOM;
		try {
			String baseURIStr = xmlDOM.getBaseURI();
			if (baseURIStr != null) {
				this.baseURI = new URI(baseURIStr);
			}
		} catch (URISyntaxException e) {
		}
	}

	/**
	 * Constructs an XML Object from a DOM element.
	 * 
	 * @param xmlDOM
	 */
	public XMLObject(Element xmlDOM) {
		this.wrappedObject = xmlDOM;
		try {
			String baseURIStr = xmlDOM.getBaseURI();
			if (baseURIStr != null) {
				this.baseURI = new URI(baseURIStr);
			}
		} catch (URISyntaxException e) {
		}
	}

	/**
	 * Constructs an XML Object that writes to a stream.
	 * 
	 * @param xmlWriter
	 */
	public XMLObject(XMLStreamWriter xmlWriter) {
		this.wrappedObject = xmlWriter;
	}

	public XMLObject(StringWriter sw) {
		this.wrappedObject = sw;
	}

	/**
	 * Conversion routine from raw XML Object to XMLObject
	 * 
	 * @param srcObject
	 * @return the wrapping XMLObject, or null if the object type is not supported
	 */
	public static XMLObject wrapObject(Object srcObject) {
		// A StringWriter is not mapped here and yields null, even though a constructor accepts it.
		if (srcObject instanceof File) {
			return new XMLObject((File) srcObject);
		} else if (srcObject instanceof String) {
			return new XMLObject((String) srcObject);
		} else if (srcObject instanceof InputStream) {
			return new XMLObject((InputStream)srcObject);
		} else if (srcObject instanceof OutputStream) {
			return new XMLObject((OutputStream)srcObject);
		} else if (srcObject instanceof URL) {
			return new XMLObject((URL) srcObject);
		} else if (srcObject instanceof Document) {
			// Document and Element are tested apart so each picks its own constructor; both also
			// match Node in getSource and getResult.
			return new XMLObject((Document) srcObject);
		} else if (srcObject instanceof Element) {
			return new XMLObject((Element) srcObject);
		} else if (srcObject instanceof XMLStreamWriter) {
			return new XMLObject((XMLStreamWriter) srcObject);
		} else
			return null;
	}

	/**
	 * Returns the Java Class That holds the XML Content.
	 */
	Class<?> getContentClass() {
		// The class can change over the object's life, since getDocument and getString replace the
		// wrapped object.
		return this.wrappedObject.getClass();
	}

	/**
	 * Gets the source to be used as input to a BaseTransformer.
	 * 
	 * @throws XMLException
	 */
	public Source getSource() throws XMLException {
		try {
			if (this.wrappedObject instanceof File) {
				File wrappedFile = (File) this.wrappedObject;
				if (wrappedFile.exists()) {
					// The file is read through its system id
					SAXSource source = new SAXSource();
					// Only the system id is set, so the parser opens the file itself from its
					// absolute file URI; a missing file gives a null source rather than an
					// exception.
					source.setSystemId(wrappedFile.toURI().toString());
					return source;

				} else
					return null;
			} else if (this.wrappedObject instanceof String) {
				return new SAXSource(new InputSource(new StringReader(
						(String) this.wrappedObject)));
			} else if (this.wrappedObject instanceof InputStream) {
				// The stream is always decoded as UTF-8 through a reader, so an encoding named in
				// the XML declaration is ignored.
				return new SAXSource(new InputSource(new InputStreamReader((InputStream) this.wrappedObject, "utf-8")));
			} else if (this.wrappedObject instanceof URL) {
				URL sourceURL = (URL) this.wrappedObject;
				// Each call opens a new connection; the byte stream is passed with UTF-8 declared
				// as its encoding.
				InputSource is = new InputSource(sourceURL.openStream());
				is.setEncoding("utf-8");
				return new SAXSource(is);
			} else if (this.wrappedObject instanceof Node) {
				Node sourceDoc = (Node) this.wrappedObject;
				return new DOMSource(sourceDoc);
			} else
				return null;
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Obtains the result to be used as output from a BaseTransformer.
	 * 
	 * @throws IOException
	 */
	public Result getResult() throws IOException {
		if (this.wrappedObject instanceof File) {
			return new StreamResult((File) this.wrappedObject);

		} else if (this.wrappedObject instanceof OutputStream) {
			return new StreamResult((OutputStream) this.wrappedObject);
		} else if (this.wrappedObject instanceof Node) {
			Node resultDoc = (Node) this.wrappedObject;
			return new DOMResult(resultDoc);
		} else if (this.wrappedObject instanceof XMLStreamWriter) {
			// Strings and URLs fall through to null: they can be read from but not written to.
			return new StAXResult((XMLStreamWriter) this.wrappedObject);
		} else if (this.wrappedObject instanceof StringWriter) {
			return new StreamResult((StringWriter) this.wrappedObject);
		} else
			return null;
	}

	/**
	 * Retrieves the source document as a DOM document.
	 * 
	 * @return a DOM Document
	 */
	public Document getDocument() throws XMLException {
			Document result = null;
		try {
			if (this.wrappedObject instanceof Document) {
				result = (Document) this.wrappedObject;
			} else if (this.wrappedObject instanceof Element) {
				Element el = (Element)this.wrappedObject;
				DocumentBuilder docBuilder = XMLHelper.getDOMBuilder();
				Document document = docBuilder.newDocument();
				// a copy: the element stays in its own document
				document.appendChild(document.importNode(el, true));
				// Caching the copy means later calls return this same document and getSource,
				// getResult and getContentClass see a Document from now on; the original element
				// is no longer referenced.
				this.wrappedObject = document;
				result =  document;
			} else {
				DocumentBuilder docBuilder = XMLHelper.getDOMBuilder();
				Document document = docBuilder.newDocument();
				Transformer trans = XMLHelper.getTransformer();
				trans.transform(getSource(), new DOMResult(document));
				// Caching the parsed document matters for stream input, which can be read only
				// once; a URL would otherwise be fetched again on every call.
				this.wrappedObject = document;
					result = document;
			}
			return result;
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Obtains a source directly from an object
	 * 
	 * @param object
	 *            Any object that can be mapped into a Source (XMLObject,
	 *            Source, Node)
	 * @return Source object or null if obj cannot be mapped to a source.
	 * @throws XMLException
	 */
	public static Source map2Source(Object object) throws XMLException {
		return map2Source(object, false);
	}

	/**
	 * Obtains a source directly from an object.
	 * 
	 * @param object
	 * @param wrapIfRequired
	 * @throws XMLException
	 */
	public static Source map2Source(Object object, boolean wrapIfRequired)
			throws XMLException {
		if (object instanceof XMLObject) {
			return ((XMLObject) object).getSource();
		} else if (object instanceof Source) {
			return (Source) object;
		} else if (object instanceof Node) {
			return new DOMSource((Node) object);
		} else if (wrapIfRequired) {
			XMLObject wrappedObject = XMLObject.wrapObject(object);
			if (wrappedObject != null)
				return wrappedObject.getSource();
			else
				return null;
		} else
			return null;
	}
	
	/**
	 * Obtains a result directly from an object
	 * @param object
	 * @throws XMLException
	 */
	public static Result map2Result(Object object)  throws XMLException {
		try {
		if (object instanceof XMLObject) {
			return ((XMLObject) object).getResult();
		} else if (object instanceof Result) {
			return (Result)object;
		} else if (object instanceof StringWriter) {
			return new StreamResult((StringWriter)object);
		} else if (object instanceof Node) {
			// A DOMResult appends the transformation output beneath the given node.
			return new DOMResult((Node)object);
		} else if (object instanceof OutputStream) {
			return new StreamResult((OutputStream)object);
		} else if (object instanceof Writer) {
			return new StreamResult((Writer)object);
		} else if (object instanceof XMLStreamWriter) {
			return new StAXResult((XMLStreamWriter)object);
		} else if (object instanceof File) {
			return new StreamResult((File)object);
		} else if (object instanceof ContentHandler) {
			return new SAXResult((ContentHandler)object);
		} else
			return null;
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Obtains the XML as a string.
	 */
	public String getString() throws XMLException {
		StringWriter writer = new StringWriter();
		XMLHelper.serialize(this.getSource(), writer);
		String result = writer.toString();
		if (this.wrappedObject instanceof InputStream) {
			// Once the input stream has been read, replace it with the string
			// object
			this.wrappedObject = result;
		}
		return result;
	}

	/**
	 * Searches for elements that match <code>xpathExpression</code>
	 * @param namespaceContext the namespace context
	 * @param xpathExpression
	 * @throws XMLException 
	 */
	public NodeList search(NamespaceContext namespaceContext, String xpathExpression) throws XMLException {
		Document doc = getDocument();
		try {
			return XMLHelper.xpathLookupNodes(namespaceContext, doc, xpathExpression);
		} catch (XPathExpressionException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Searches for the first element that matches xpathExpression
	 * @param nh The namespace helper to use for parsing the expression
	 * @param xpathExpression The XPath Expression to look for.
	 * @throws XMLException 
	 */
	public Element findFirstElement(NamespaceHelper nh,			String xpathExpression) throws XMLException {
		// NamespaceHelper is handed to search as a NamespaceContext.
		NodeList nl = search(nh, xpathExpression);		
		Element found = null;
		if (nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength() && found == null; i++) {
				Node node = nl.item(i);
				// Text or attribute matches are skipped; null is returned when no matched node is
				// an element.
				if (node.getNodeType() == Node.ELEMENT_NODE)
					found = (Element)node;
			}
		}
		return found;
	}


	/**
	 * Searches for a value that matches xpathExpression
	 * @param namespaceContext
	 * @param xpathExpression
	 */
	public String findValue(NamespaceContext namespaceContext, String xpathExpression) {
		// Both an invalid expression and unreadable content come back as null, which callers
		// cannot tell apart from an absent value.
		try {
			return XMLHelper.xpathLookupValue(namespaceContext, this.getDocument(), xpathExpression);
		} catch (XPathExpressionException e) {
			return null;
		} catch (XMLException e) {
			return null;
		}
	}

	/**
	 * Groups a set of xml objects together into a standard VelraVel wrapper.
	 * @param xmlObjects
	 * @throws XMLException
	 */
	public static XMLObject group(Collection<XMLObject> xmlObjects) throws XMLException {
		XMLObject mergeObject = null;
		Document mergeDoc = XMLHelper.parse("<?xml version='1.0' ?><oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel' />");
		Element mergeRoot = mergeDoc.getDocumentElement();
		// Each object's getDocument is called, so every member caches its parsed form; an empty
		// collection gives a root element with no children.
		for (Iterator<XMLObject> it = xmlObjects.iterator(); it.hasNext();) {
			XMLObject xmlObject = it.next();
			// Deep import copies each root element, leaving the members' documents unchanged.
			mergeRoot.appendChild(mergeDoc.importNode(xmlObject.getDocument().getDocumentElement(), true));
		}
		mergeObject = XMLObject.wrapObject(mergeDoc);
		return mergeObject;
	}
}
