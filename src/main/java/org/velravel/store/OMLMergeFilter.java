package org.velravel.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A filter used to merge contents of multiple XML file transparently
 * This XML filter works to consolidate multiple results from a query on
 * the store passing it upstream to an end client as a single result.
 */
public class OMLMergeFilter extends XMLFilterImpl {

	private static final Logger logger = Logger.getLogger(OMLMergeFilter.class);
	
	/**
	 * depth counts open elements across the outer document and every nested source, because nested
	 * parsers report back into this same filter.
	 */
	int depth = 0;
	long objectCount = 0, lastSourceCount = 0, sourceCount = 0;
	/**
	 * Sources are parsed in the order they were added.
	 */
	private Queue<Object> contained = new LinkedList<Object>();
	private String rootUri, rootLocalName;
	
	/**
	 * Adds a merge source to this filter.
	 * Should be called prior to sending this filter upstream
	 * in an XML pipeline in order to setup it's internal state.
	 *
	 * @param inputSource
	 */
	public void add(InputSource inputSource) {
		contained.add(inputSource);
	}
	
	/**
	 * Adds a merge source to this filter.
	 * Should be called prior to sending this filter upstream
	 * in an XML pipeline in order to setup it's internal state.
	 *
	 * @param content
	 */
	public void add(File content) {
		contained.add(content);
	}
		
	@Override
	public void startDocument() throws SAXException {
		// Only the outer document's start and end reach downstream. A nested source's document
		// events just reset its per-source count.
		if (depth == 0) {
			super.startDocument();
		} else {
			sourceCount ++;
			lastSourceCount = 0;
		}
	}
	@Override
	public void endDocument() throws SAXException {
		if (depth == 0) {
			logger.info("Merge ended, merged "+objectCount+" total\t objects");
			super.endDocument();
		} else {						
			logger.info("Source ended, merged "+lastSourceCount+" objects");
		}
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// The root name comes from the outer document. A nested source's root with the same name
		// appears at depth 1 and is dropped.
		if (depth == 0) {
			rootUri = uri;
			rootLocalName = localName;
		}
		// drop top-level element
		if (!(depth == 1 && 
				rootUri.equals(uri) && 
				rootLocalName.equals(localName))) {
			// a source's objects come under its dropped root
			if (depth == 1 || depth == 2 && sourceCount > 0) {
				objectCount++;
				lastSourceCount ++;
			}
			super.startElement(uri, localName, qName, atts);
		}		
		depth++;
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {		
		// When the outer root closes, each source is parsed through this filter, so its objects
		// are emitted before the root's end tag.
		if (depth == 1) {
			for (Object src : contained) {
				try {
					InputSource is = null;
					if (src instanceof InputSource) {
						is = (InputSource)src;
					} else if (src instanceof File) {
						is = new InputSource(((File)src).toURI().toString());
					} 
					if (is != null) {
						XMLReader containedReader = XMLReaderFactory.createXMLReader();
						containedReader.setContentHandler(this);
						containedReader.parse(is);
					} else {
						logger.error("Skipping unknown object type "+src);
					}
				} catch (IOException e) {
					// An I/O failure in any source aborts the whole merge.
					throw new SAXException(e);
				}
			}
		}
		// depth has not yet been decremented, so a nested root ends at depth 2; its end tag is
		// dropped to match its dropped start tag.
		if (depth != 2 || 
				!(rootUri.equals(uri) && 
				rootLocalName.equals(localName))) {			
			super.endElement(uri, localName, qName);
		}
		depth--;
	}
	
	/**
	 * Merges the files named in args under an empty oml:object-list root and prints the result.
	 */
	public static void main(String[] args)  {
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			OMLMergeFilter mergeFilter = new OMLMergeFilter();
			mergeFilter.setParent(xmlReader);
			for (String file : args) {
				mergeFilter.add(new InputSource(new FileInputStream(file)));
			}
			System.out.print(XMLHelper.serialize(new SAXSource(mergeFilter, 
					new InputSource(new StringReader("<oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel'/>")))));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}
	
}
