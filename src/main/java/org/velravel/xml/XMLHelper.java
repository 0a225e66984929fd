/*
 * Static XML helper: it builds namespace-aware DOM builders and cached factories, runs XPath
 * expressions against DOM nodes, serializes Sources, Documents and Elements to writers, files and
 * strings, and applies XSLT stylesheets loaded from files, classpath resources or XMLObject
 * instances. JSON and HTML input is turned into SAX sources through XMLReader classes looked up by
 * name. Most serialize overloads end in serialize(Source, Result, boolean), which runs an identity
 * transformer. Most transform methods end in one of the two public four-argument applyTemplates
 * methods taking a Source and a Result. The two factory fields are shared static state, created on
 * first use and then reused.
 */
package org.velravel.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionResolver;

import org.apache.camel.Body;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.util.Misc;
import org.velravel.util.ResourceNotFoundException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLHelper {

	static Logger logger = Logger.getLogger(XMLHelper.class);
	/**
	 * Shared by every call to getDOMBuilder; when that method creates it, it is made
	 * namespace-aware, so prefixed element and attribute names keep their namespace URIs in the
	 * DOMs it builds.
	 */
	static DocumentBuilderFactory domBuilderFactory = null;
	/**
	 * Created lazily by getTransformerFactory with XMLErrorLogger as error listener; both identity
	 * transformers and compiled stylesheets come from it.
	 */
	static TransformerFactory transformerFactory = null;
	
	/**
	 * Attached only in xpathLookupValue2, so extension functions it resolves are available there
	 * and not in the other lookup methods.
	 */
	private static XPathFunctionResolver xpathFunctionResolver = new XPathFunctionResolverImpl();

	/**
	 * Returns a new DocumentBuilder on each call, while the factory behind it is built once; a
	 * ParserConfigurationException is rethrown wrapped in XMLException.
	 */
	public static DocumentBuilder getDOMBuilder() throws XMLException {
		try {
			if (domBuilderFactory == null) {
				domBuilderFactory = DocumentBuilderFactory.newInstance();
				domBuilderFactory.setNamespaceAware(true);
			}
			DocumentBuilder domBuilder = domBuilderFactory.newDocumentBuilder();
			return domBuilder;
		} catch (ParserConfigurationException e) {
			throw new XMLException(e);
		}
	}
	
	public static Transformer getTransformer() throws XMLException {
		// The cast selects the Source overload among the one-argument getTransformer methods; a
		// null Source gives an identity transformer that copies input to output unchanged, which
		// serialize relies on.
		return getTransformer((Source) null);
	}

	public static Transformer getTransformer(Source source) throws XMLException {
		try {
			if (source == null) {
				return getTransformerFactory().newTransformer();
			} else {
				return getTransformerFactory().newTransformer(source);
			}
		} catch (TransformerConfigurationException e) {
			throw new XMLException(e);
		}
	}

	public static TransformerFactory getTransformerFactory() {
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setErrorListener(XMLErrorLogger.getInstance());
		}
		return transformerFactory;
	}

	
	/**
	 * The stylesheet is read through a namespace-aware, XInclude-aware SAX parser, so xi:include
	 * elements inside the template are expanded before compilation. Parse errors go to
	 * XMLErrorLogger. A missing file surfaces as XMLException wrapping FileNotFoundException.
	 */
	public static  Transformer getTransformer(File template) throws XMLException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setXIncludeAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			xr.setErrorHandler(XMLErrorLogger.getInstance());
		    InputStream templateStream = new FileInputStream(template);
		    try {
		        SAXSource source = new SAXSource(xr, new InputSource(templateStream));
		        // Giving the source the file's URI as system id lets relative references in the
		        // stylesheet, such as xsl:import or xsl:include hrefs, resolve against the
		        // template's own directory.
		        source.setSystemId(template.toURI().toString());
		        return getTransformer(source);
		    } finally {
		        // Closing after getTransformer is fine because newTransformer compiles the whole
		        // stylesheet before returning, so the returned Transformer no longer reads the
		        // stream.
		        IOUtils.closeQuietly(templateStream);
		    }
		} catch (SAXException e) {
			throw new XMLException(e);
		} catch (ParserConfigurationException e) {
			throw new XMLException(e);
		} catch (FileNotFoundException e) {
			throw new XMLException(e);
		}
	}

	public static  Transformer getTransformer(XMLObject xmlObject) throws XMLException {
		return getTransformer(xmlObject.getSource());
	}
	
    /**
     * A new XPathFactory is created per call and no namespace context is set, so this overload
     * suits expressions without namespace prefixes; the NODESET result is cast to NodeList.
     */
    public static NodeList xpathLookupNodes(Node context, String xpathExpression) throws XPathExpressionException {
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        return (NodeList) xpath.evaluate(xpathExpression, context, XPathConstants.NODESET);
    }

    public static NodeList xpathLookupNodes(NamespaceContext nc, Node context, String xpathExpression) throws XPathExpressionException {
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        xpath.setNamespaceContext(nc);
        return (NodeList) xpath.evaluate(xpathExpression, context, XPathConstants.NODESET);
    }

    /**
     * Returns the first node in document order, or null when the expression matches nothing.
     */
    public static Node xpathLookupFirstNode(NamespaceContext nc, Node context, String xpathExpression) throws XPathExpressionException {
    	NodeList nl = xpathLookupNodes(nc, context, xpathExpression);
    	if (nl.getLength() > 0)
    		return nl.item(0);
    	else return null;
    }

    public static String xpathLookupValue(NamespaceContext nc, Node context, String xpathExpression) throws XPathExpressionException {
    	NodeList nl = xpathLookupNodes(nc, context, xpathExpression);
    	if (nl.getLength() > 0)
    		return nl.item(0).getNodeValue();
    	else return null;
    }

    /**
     * Unlike xpathLookupValue, this evaluates to an XPath string with the custom function
     * resolver. An element yields its concatenated descendant text, and no match yields an empty
     * string rather than null.
     */
    public static String xpathLookupValue2(NamespaceContext nc, Node context, String xpathExpression) throws XPathExpressionException {
        XPathFactory xpathFactory = XPathFactory.newInstance();
        xpathFactory.setXPathFunctionResolver(xpathFunctionResolver );

        XPath xpath = xpathFactory.newXPath();
        xpath.setNamespaceContext(nc);
        return (String) xpath.evaluate(xpathExpression, context, XPathConstants.STRING);
    }

    /**
     * Same first-node getNodeValue rule as the namespace-aware version, but prefixes in the
     * expression cannot be resolved here.
     */
    public static String xpathLookupValue(Node context, String xpathExpression) throws XPathExpressionException {
    	NodeList nl = xpathLookupNodes(context, xpathExpression);
    	if (nl.getLength() > 0)
    		return nl.item(0).getNodeValue();
    	else return null;
    }

	/**
	 * Every serialize overload ends here: an identity transformer writes source to result as XML
	 * with standalone="no" and UTF-8 declared. When the result wraps a Writer, the characters
	 * written are then encoded by that Writer, so the declared encoding matches the bytes only if
	 * the Writer encodes UTF-8, as the File overload's writer does.
	 */
	public static void serialize(Source source, Result result, boolean omitXMLDecl) throws XMLException {
		try {
			Transformer trans = getTransformer();
	        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXMLDecl? "yes": "no");
	        trans.setOutputProperty(OutputKeys.STANDALONE, "no");
	        trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
	        trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.transform(source, result);
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}

	public static void serialize(XMLObject xml, PrintStream out)
			throws XMLException {
		// The PrintStream is wrapped in a PrintWriter, and serialize(Source, Writer) keeps the XML
		// declaration.
		serialize(xml.getSource(), new PrintWriter(out));
	}

	public static void serialize(Source source, Writer osw, boolean omitXMLDecl) throws XMLException {
		serialize(source, new StreamResult(osw), omitXMLDecl);
	}

	public static void serialize(Document context, Writer osw, boolean omitXMLDecl) throws XMLException {
		serialize(new DOMSource(context), osw, omitXMLDecl);
	}

	public static void serialize(Document context, Writer osw) throws XMLException {
		// by default we consider documents use their own xml declarations
		// (use serialize(Element...) to suppress these)
		serialize(context, osw, false);
	}
	
	public static void serialize(Element context, Writer osw) throws XMLException {
		// when serializing an element (which doesn't contains his own 
		// declarations), we usually don't want the "temporary" xml declaration
		// (created by xslt): suppress by default the XML declaration when 
		// dumping (this is overrideable)
		serialize(context, osw, true);
	}
	
	public static void serialize(Element context, Writer osw, boolean omitXMLDecl) throws XMLException {
		serialize(new DOMSource(context), osw, omitXMLDecl);
	}

	/**
	 * Unlike the Element case, the XML declaration is kept by default.
	 */
	public static void serialize(Source context, Writer osw) throws XMLException {
		serialize(context, osw, false);
	}
	
	/**
	 * Lets an element be written into an XMLStreamWriter, for example one from createXMLWriter,
	 * through a StAXResult.
	 */
	public static void serialize(Element context, XMLStreamWriter xmlWriter, boolean omitXMLDecl) throws XMLException {
		serialize(new DOMSource(context), new StAXResult(xmlWriter), omitXMLDecl);
	}
	
	public static void serialize(Source src, File dumpFile) throws XMLException {
		// The writer encodes UTF-8, matching the encoding declared by serialize, and
		// try-with-resources closes the file even when the transform fails.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(dumpFile), "UTF-8")) {
			serialize(src, writer);
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	public static void serialize(Document metaData, File metaFile) throws XMLException {
		serialize(new DOMSource(metaData), metaFile);
	}
	
	/**
	 * A Document keeps its XML declaration, so the string starts with "<?xml";
	 * serialize(doc.getDocumentElement()) would give the same markup starting at the root tag.
	 */
	public static String serialize(Document context) throws XMLException {
		StringWriter writer = new StringWriter();
		serialize(context, writer);
		return writer.toString();
	}

	/**
	 * Goes through serialize(Element, Writer), which omits the declaration.
	 */
	public static String serialize(Element context) throws XMLException {
		StringWriter writer = new StringWriter();
		serialize(context, writer);
		return writer.toString();
	}

	public static String serialize(XMLObject context) throws XMLException {
		StringWriter writer = new StringWriter();
		serialize(context.getSource(), writer);
		return writer.toString();
	}

	/**
	 * The input is parsed by a namespace-aware, XInclude-aware reader and written back out, so
	 * included content appears in the returned string; reader errors go to XMLErrorLogger.
	 */
	public static String serialize(InputSource source) throws XMLException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setXIncludeAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			xr.setErrorHandler(XMLErrorLogger.getInstance());
		    SAXSource saxSource = new SAXSource(xr, source);
			return serialize(saxSource);
		} catch (SAXException e) {
			throw new XMLException(e);
		} catch (ParserConfigurationException e) {
			throw new XMLException(e);
		}
	}

	
// **** Transformations	

	/**
	 * Apply transformation on Source and Result passed as objects (which can
	 * have different types: see XMLObject passed parameters documentation)
	 * @param template
	 * @param srcObject
	 * @param dstObject
	 * @throws XMLException
	 */
	public static void transform(File template, Object srcObject, Object dstObject, Map<String, Object> parameters) throws XMLException {
		// The conversion of the two plain objects to a Source and a Result is done by XMLObject,
		// whose accepted types are documented there.
		Source src = XMLObject.map2Source(srcObject, true);
		Result res = XMLObject.map2Result(dstObject);
		applyTemplates(template, src, res, parameters);
	}

	
	/**
	 * The stylesheet is compiled anew on each call. Parameters with null values are skipped,
	 * because Transformer.setParameter rejects a null value; the stylesheet's own default then
	 * applies. A null map means no parameters.
	 */
	public static void applyTemplates(File template, Source src, Result res, Map<String, Object> parameters) throws XMLException {
		try {
			Transformer transformer = XMLHelper.getTransformer(template);

			if (parameters != null) {
				for (String paramName: parameters.keySet()) {
					Object paramValue = parameters.get(paramName);
					if (paramValue != null) {
						transformer.setParameter(paramName, paramValue);
					}
				}
			}

			// The transformer is used for this one transform and then dropped, so parameter
			// settings never leak between calls.
			transformer.transform(src, res);
		} catch (TransformerConfigurationException e) {
			throw new XMLException(e);
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Same parameter handling as the File version, but the stylesheet comes from the XMLObject's
	 * Source without the XInclude-aware reader.
	 */
	public static void applyTemplates(XMLObject template, Source src, Result res, Map<String, Object> parameters) throws XMLException {
		try {
			Transformer transformer = XMLHelper.getTransformer(template);

			if (parameters != null) {
				for (String paramName: parameters.keySet()) {
					Object paramValue = parameters.get(paramName);
					if (paramValue != null) {
						transformer.setParameter(paramName, paramValue);
					}
				}
			}

			transformer.transform(src, res);
		} catch (TransformerConfigurationException e) {
			throw new XMLException(e);
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}

		
	public static void applyTemplates(File template, Source src,
			OutputStream outputStream, Map<String, Object> parameters) throws XMLException {
		// A StreamResult over the caller's stream; the stream is neither flushed nor closed here.
		applyTemplates(template, src, new StreamResult(outputStream), parameters);
	}

	public static void applyTemplates(File template, Document inDoc,
			OutputStream outputStream, Map<String, Object> parameters) throws XMLException {
		applyTemplates(template, new DOMSource(inDoc), outputStream, parameters);
	}

	public static void applyTemplates(File xslFile, File inputFile, File outputFile, Map<String, Object> parameters)
			throws XMLException {
		applyTemplates(xslFile, XMLObject.map2Source(inputFile, true), XMLObject.map2Result(outputFile), parameters);
	}

	/**
	 * Loads the stylesheet from a classpath resource through Misc, which throws
	 * ResourceNotFoundException when it is absent, and wraps the stream in an XMLObject.
	 */
	private static void applyTemplates(String resource, Source source,
			StreamResult res,  Map<String, Object> parameters) throws XMLException,
			ResourceNotFoundException {
		applyTemplates(new XMLObject(Misc.getResourceStream(resource)), source,
				res, parameters);
	}

	public static Document transform2Document(File adapterStylesheetFile, Source src,  Map<String, Object> parameters)
			throws XMLException {
		// An empty document from the shared namespace-aware builder serves as the result; the
		// transform fills in its children.
		Document document = XMLHelper.getDOMBuilder().newDocument();
		applyTemplates(adapterStylesheetFile, src, XMLObject.map2Result(document), parameters);
		return document;
	}

	public static Document transform2Document(XMLObject template, Source source,  Map<String, Object> parameters)
			throws XMLException {
		Document document = XMLHelper.getDOMBuilder().newDocument();
		// The DOMResult points at the new document, so the transform output becomes its content.
		applyTemplates(template, source, new DOMResult(document), parameters);
		return document;
	}

	public static Document transform2Document(String resource, Source source,  Map<String, Object> parameters)
			throws XMLException, ResourceNotFoundException {
		// Resource loading follows the same path as the private applyTemplates(String, ...).
		return transform2Document(new XMLObject(Misc.getResourceStream(resource)), source,  parameters);
	}

	public static void transform2File(File adapterStylesheetFile, Source source,
			File xmlResultFile, Map<String, Object> parameters) throws XMLException {
		// The result for the output file is built by XMLObject.map2Result.
		Result result = XMLObject.map2Result(xmlResultFile);
		applyTemplates(adapterStylesheetFile, source, result, parameters);
	}

	public static String transform2String(File adapterStylesheetFile,
			Source src, Map<String, Object> parameters) throws XMLException {
		// Output collects in memory; whether it starts with an XML declaration depends on the
		// stylesheet's xsl:output settings.
		StringWriter sw = new StringWriter();
		applyTemplates(adapterStylesheetFile, src, new StreamResult(sw), parameters);
		return sw.toString();
	}

	public static String transform2String(File adapterStylesheetFile,
			Source src) throws XMLException {
		return transform2String(adapterStylesheetFile, src, null);
	}

	public static String transform2String(File adapterStylesheetFile,
			Document inDoc) throws XMLException {
		// The null parameter map means no stylesheet parameters; the call reaches the Source
		// overload through a DOMSource.
		return transform2String(adapterStylesheetFile, inDoc, null);
	}

	public static String transform2String(File adapterStylesheetFile,
			Document inDoc, Map<String, Object> params) throws XMLException {
		return transform2String(adapterStylesheetFile, new DOMSource(inDoc), params);
	}

	/**
	 * Applies XSLT with InputStream to String.
	 * 
	 * @param adapterStylesheetFile
	 * @param is
	 * @param parameters
	 * @throws XMLException
	 */
	public static String transform2String(File adapterStylesheetFile,
			InputStream is, 
			Map<String, Object> parameters) throws XMLException {
		// The SAXSource has no XMLReader, so the transformer picks its default parser, without the
		// XInclude handling used in getTransformer(File); the stream is read during the transform
		// and not closed here.
		return transform2String(adapterStylesheetFile, new SAXSource(new InputSource(is)), parameters);
	}

	public static String transform2String(String resource, Source source, Map<String, Object> parameters)
			throws XMLException, ResourceNotFoundException {
		StringWriter sw = new StringWriter();
		applyTemplates(resource, source, new StreamResult(sw), parameters);
		return sw.toString();
	}

	/**
	 * Parsing is done by XMLObject; failures arrive as XMLException.
	 */
	public static Document parse(String xmlString) throws XMLException {
		return new XMLObject(xmlString).getDocument();
	}

	public static Document parse(File objectFile) throws XMLException {
		return new XMLObject(objectFile).getDocument();
	}


	/**
	 * Generate XML from JSON
	 * 
	 * @param json
	 * @return
	 * @throws XMLException
	 */
	public static String json2XML(@Body String json) throws XMLException {
		try {
			// The JSON reader is loaded by class name through XMLReaderFactory, so a class that
			// cannot be loaded shows up as SAXException, rethrown as XMLException.
			XMLReader reader = XMLReaderFactory.createXMLReader("org.velravel.xml.JsonXMLReader");
			StringReader stringReader = new StringReader(json);
			SAXSource saxSource = new SAXSource(reader, new InputSource(stringReader));
			// The JSON is read only now, during serialization, and the string keeps its XML
			// declaration.
			return serialize(saxSource);
		} catch (SAXException e) {
			throw new XMLException(e);
		}
	}

	
	/**
	 * Create a Source reading HTML from an InputStream
	 * 
	 * @param is
	 * @return
	 * @throws XMLException
	 */
	public static Source html2Source(InputStream is) throws XMLException {
		try {
	        // Loads the TagSoup HTML parser by name. The returned source is lazy: the stream is
	        // read only when the caller transforms the source, so it must stay open until then.
	        XMLReader reader = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
			SAXSource saxSource = new SAXSource(reader, new InputSource(is));
			return saxSource;
		} catch (SAXException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Keeps the XML declaration, as serialize(Source, Writer) does.
	 */
	public static String serialize(Source source) throws XMLException {
		StringWriter writer = new StringWriter();
		serialize(source, writer);
		return writer.toString();
	}

	/**
	 * Alias for jsonParseString()
	 * 
	 * @param json
	 * @return
	 * @throws XMLException
	 */
	public static Document jsonParse(String json) throws XMLException {
		return jsonParseString(json);
	}

	/**
	 * Parse a JSON string to have an velraVel document
	 * 
	 * @param json
	 * @return
	 * @throws XMLException
	 */
	public static Document jsonParseString(String json) throws XMLException {
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader("org.velravel.xml.JsonXMLReader");
			StringReader stringReader = new StringReader(json);
			SAXSource saxSource = new SAXSource(reader, new InputSource(stringReader));
	 		Transformer transformer = XMLHelper.getTransformer();
	 		// A DOMResult with no node makes the transformer create a new Document, so getNode
	 		// returns a Document and the cast holds.
	 		DOMResult domResult = new DOMResult();
	 		transformer.transform(saxSource, domResult);
	 		return (Document)domResult.getNode();
		} catch (SAXException e) {
			throw new XMLException(e);
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Alias for jsonParseIS()
	 * 
	 * @param is
	 * @return
	 * @throws XMLException
	 */
	public static Document jsonParse(InputStream is) throws XMLException {
		return jsonParseIS(is);
	}

	public static Document jsonParseIS(InputStream is) throws XMLException {
		try {
			// The JSON is parsed during the transform below, not when the source is created.
			SAXSource saxSource = XMLHelper.jsonSAXSource(is);
	 		Transformer transformer = XMLHelper.getTransformer();
	 		DOMResult domResult = new DOMResult();
	 		transformer.transform(saxSource, domResult);
	 		return (Document)domResult.getNode();
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}


	public static XMLStreamWriter createXMLWriter(Writer writer) throws XMLStreamException {
		XMLOutputFactory output = XMLOutputFactory.newInstance();
		// With namespace repairing on, the writer itself emits namespace declarations for the URIs
		// used, so elements written through a StAXResult need not carry their own xmlns
		// attributes.
		output.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
		return output.createXMLStreamWriter(writer);
	}

	public static void serialize(XMLObject xmlObject, XMLStreamWriter xmlWriter, boolean omitXMLDecl)
			throws XMLException {
		serialize(xmlObject.getSource(), new StAXResult(xmlWriter), omitXMLDecl);
	}

	public static void serialize(XMLObject xmlObject, Result result, boolean omitXMLDecl)
			throws XMLException {
		serialize(xmlObject.getSource(), result, omitXMLDecl);
	}

	/**
	 * Create a basic org.xml.sax.XMLReader
	 * @return
	 * @throws XMLException
	 */
	public static XMLReader createXMLReader() throws XMLException {
		try {
			// Uses the SAX default reader implementation, with no namespace or XInclude settings
			// applied here.
			return XMLReaderFactory.createXMLReader();
		} catch (SAXException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * alias for nthChildElement(...,0)
	 * 
	 * @param parent
	 * @return
	 */
	public static Element firstChildElement(Element parent) {
		return nthChildElement (parent, 0);
	}

	/**
	 * Create an XML SAXSource reader which transform a JSON inputStream in XML
	 * 
	 * @param is
	 * @return
	 * @throws XMLException
	 */
	public static SAXSource jsonSAXSource(InputStream is) throws XMLException {
		try {
			// Only wraps the stream; nothing is read until the source is consumed.
			XMLReader reader = XMLReaderFactory.createXMLReader("org.velravel.xml.JsonXMLReader");
			SAXSource saxSource = new SAXSource(reader, new InputSource(is));
			return saxSource;
		} catch (SAXException e) {
			throw new XMLException(e);
		}
	}

	/*
	 * Create an XML SAXSource reader which transform a JSON String in XML
	 * 
	 * @param string
	 * @return
	 * @throws XMLException
	 */
	public static SAXSource jsonSAXSource(String string) throws XMLException {
		try {
			// The string is read through a StringReader when the source is consumed.
			XMLReader reader = XMLReaderFactory.createXMLReader("org.velravel.xml.JsonXMLReader");
			SAXSource saxSource = new SAXSource(reader, new InputSource(
					new StringReader(string)));
			return saxSource;
		} catch (SAXException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Removing all the childs of childElement (but not the attributes).
	 * 
	 * @param childElement
	 */
	public static void removeAllChildren(Element childElement) {
		// The NodeList is live, so removing a node shifts later ones down. Walking from the end
		// keeps indices valid: with three children it removes item(2), item(1), then item(0). A
		// forward loop would skip every other child.
		NodeList children = childElement.getChildNodes();
		for (int i = children.getLength(); i > 0; --i) {
			childElement.removeChild(children.item(i - 1));
		}
	}

	/**
	 * Append a Text object in an Element
	 * 
	 * @param childElement
	 * @param text
	 */
	public static void appendText(Element childElement, String text) {
		// The text node is created by the element's own document, since DOM only accepts children
		// owned by the same document.
		childElement.appendChild(childElement.getOwnerDocument()
				.createTextNode(text));
	}

	/**
	 * xpathLookupValue with safety!
	 * @param nh
	 * @param context
	 * @param expr
	 * @return
	 */
	public static String xpathLookupValueSafe(NamespaceHelper nh, Node context, String expr) {
	    try {
			// The namespace helper is passed as the NamespaceContext. A bad expression or unknown
			// prefix becomes an unchecked RuntimeException whose message carries the expression
			// text.
			return XMLHelper.xpathLookupValue(nh, context, expr);
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Xpath expr '" + expr + "' wasn't so safe finally (check your namespace declarations) !!");
		}
	}

	public static boolean xpathTest(NamespaceContext nc, Node context, String xpathExpression) throws XPathExpressionException {
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        xpath.setNamespaceContext(nc);
        // XPath boolean conversion applies: a non-empty node-set, a non-empty string or a non-zero
        // number gives true. For example "count(item) > 2" is true with three item children.
        Boolean res = (Boolean) xpath.evaluate(xpathExpression, context, XPathConstants.BOOLEAN);
        return res;
    }

	/**
	 * Test xpath expression with safety !
	 * 
	 * @param nc
	 * @param context
	 * @param xpathExpression
	 * @return
	 */
	public static boolean xpathTestSafe(NamespaceContext nc, Node context, String xpathExpression) {
	    try {
			return xpathTest(nc, context, xpathExpression);
		} catch (XPathExpressionException e) {
			// Same unchecked conversion as xpathLookupValueSafe, with the expression in the
			// message.
			throw new RuntimeException("Xpath expr '" + xpathExpression + "' wasn't so safe finally (check your namespace declarations) !!");
		}
	}
	
	/**
	 * Apply an xpath expression on a context node.
	 * 
	 * @param nc
	 * @param context
	 * @param xpathExpression
	 * @return
	 */
	public static NodeList xpathLookupNodesSafe(NamespaceContext nc, Node context, String xpathExpression) {
	    try {
			// Same unchecked conversion; a match-less expression still returns an empty NodeList
			// rather than throwing.
			return XMLHelper.xpathLookupNodes(nc, context, xpathExpression);
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Xpath expr '" + xpathExpression + "' wasn't so safe finally (check your namespace declarations) !!");
		}
	}

	/**
	 * Apply an xpath expression on a context node
	 * and return the first matching node
	 * or null if no result.
	 * 
	 * @param nc
	 * @param context
	 * @param xpathExpression
	 * @return
	 */
	public static Node xpathLookupFirstNodeSafe(NamespaceContext nc, Node context, String xpathExpression) {
	    try {
			// Same unchecked conversion; no match still returns null.
			return XMLHelper.xpathLookupFirstNode(nc, context, xpathExpression);
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Xpath expr '" + xpathExpression + "' wasn't so safe finally (check your namespace declarations) !!");
		}
	}

	/**
	 * parse() with safety !
	 * @param xml
	 * @return
	 */
	public static Document parseSafe(String xml) {
		try {
			// A parse failure becomes a RuntimeException whose message contains the whole input
			// string.
			return XMLHelper.parse(xml);
		} catch (XMLException e) {
			throw new RuntimeException("Parsing '" + xml + "' wasn't so safe finally !!");
		}
	}

	/**
	 * Clone an element without its children, copying its attributes.
	 * 
	 * @param item
	 * @return
	 */

	public static Element cloneElementWithAttributes(Element item) {
		// The shallow clone has no children; the loop then writes each source attribute onto it by
		// namespace URI and qualified name, so the clone ends with the same attribute values as
		// the original.
		Element clone = (Element)item.cloneNode(false);

		NamedNodeMap nmap = item.getAttributes();
		for (int i = 0; i < nmap.getLength(); i++) {
			Attr attr = (Attr)nmap.item(i);
			clone.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
		}
		// children nodes are not copied: the caller must add them if needed
		return clone;
	}

	/**
	 * Get i-th element child from an element.
	 * 
	 * @param parent
	 * @param i: the position of the element's child to get
	 * @return the i-th element
	 */
	public static Element nthChildElement(Element parent, int i) {
		// Only element nodes are counted; text, comment and other nodes are stepped over. With
		// children [text, <a>, comment, <b>] and i = 1, <a> takes position 0 and <b> is returned.
		// A negative i, or one past the last element, returns null.
		int curElementPos = 0;
		Node currentNode = parent.getFirstChild();
		Element targetChild = null;
		while (targetChild == null && currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				if(curElementPos == i) {
					targetChild = (Element) currentNode;
				} else {
					++curElementPos;
				}
			} 
			// Advancing only while nothing is found ends the loop on the target node.
			if (targetChild == null) {
				currentNode = currentNode.getNextSibling();
			}
		}
		return targetChild;
	}

}
