/*
 * Splits one XML document into a series of files, each holding up to objectsPerBatch children of
 * the original root wrapped in a replayed copy of that root element. A depth counter separates
 * three cases: the root (depth 0) is only remembered; each top-level object (depth 1) may start a
 * new output file; deeper content is forwarded to the current file's handler. Each file goes
 * through its own XMLStreamWriter, is named by formatting nameformat with a 1-based counter, and
 * is closed when the next batch starts or the root ends.
 */
package org.velravel.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.velravel.xml.SAXFilteredContentHandler;
import org.velravel.xml.XMLHelper;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This filter allows to break a large XML file into smaller and more manageable files
 *
 */
public class OMLSplitFilter extends XMLFilterImpl {

	private static final Logger logger = Logger.getLogger(OMLSplitFilter.class);
	/**
	 * With 1200 objects and this value, the three files get 500, 500 and 200 objects.
	 */
	int objectsPerBatch=500;
	/**
	 * Count of open elements, raised after a start is handled and lowered before an end is
	 * handled, so both handlers see the element's own level with the root at 0.
	 */
	int depth=0;
	int objectCount=0;
	int docCount=0;
	String nameformat;
	File outputDir;
	String rootElement;
	XMLStreamWriter xmlWriter;
	ContentHandler contentHandler=null;
	String     rootUri,rootLocalName, rootQName; 
	Attributes rootAtts;
	
	public OMLSplitFilter(String nameformat, File outputDir)
	{
		this.outputDir=outputDir;
		this.nameformat=nameformat;
	}
	
	@Override
	public void startDocument() throws SAXException {
		logger.info("Starting splitting document");
	}
	
	@Override
	public void endDocument() throws SAXException {
		logger.info("Finished splitting document");
	}
	
	
	/**
	 * Replays the saved root name and attributes, so it only works after the root's startElement
	 * has run. The counter is raised first, so the first file is numbered 1.
	 */
	public void startSplitDocuemnt() throws SAXException
	{
		docCount++;
		File currentXMLFile=new File(outputDir, String.format(nameformat, docCount));
		logger.info("Starting new document "+ currentXMLFile.getAbsolutePath()+"(objects "+ objectCount+ ")");
		try
		{
			this.xmlWriter=XMLHelper.createXMLWriter(new FileWriter(currentXMLFile));
			this.contentHandler=new SAXFilteredContentHandler(xmlWriter);
			contentHandler.startDocument();
			contentHandler.startElement(rootUri, rootLocalName, rootQName, rootAtts);
		} catch (Exception e)
		{
			throw new SAXException(e);
		}
	}
	
	/**
	 * Both fields are cleared afterwards, so characters() stops forwarding until the next batch
	 * opens.
	 */
	public void endSplitDocument() throws SAXException
	{
		logger.info("Ending current document (objectsProcessed: "+objectCount+ ")");
		contentHandler.endElement(rootUri, rootLocalName, rootQName);
		contentHandler.endDocument(); 
		try {
			xmlWriter.close();
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
		this.contentHandler=null;
		this.xmlWriter=null;
	}
	

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (depth==0)
		{
			// The root is not written here; its attributes are copied because a SAX parser may
			// reuse the Attributes object after the call.
			this.rootUri=uri; this.rootLocalName=localName; this.rootQName=qName;
			this.rootAtts=new AttributesImpl(atts);
		}
		else
		{
			if (depth==1)
			{
				// objectCount holds objects already seen, so the check runs before the increment:
				// object 0 opens file 1, and object 500 closes it and opens file 2.
				if (objectCount%objectsPerBatch==0)
				{
					if (contentHandler!=null) endSplitDocument();
					startSplitDocuemnt();
				}	
				objectCount++;
			}
			// For depth above 1 a handler is always open, because the enclosing depth-1 element
			// opened one.
			contentHandler.startElement(uri, localName, qName, atts);
		}
		depth++;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		depth--;
		if (depth==0) 
		{
			// a root without children never opened a split document
			if (contentHandler!=null) endSplitDocument();
		}
		else
			contentHandler.endElement(uri, localName, qName);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text before the first object has no open file and is dropped; later root-level text goes
		// to the current batch.
		if (contentHandler!=null) contentHandler.characters(ch, start, length);
	}
	
	public static void main(String[] args)
	{
		 File inputXML = new File(args[0]);
		 // Without a second argument the output files are written next to the input file.
		 File outputDir = args.length>=2?new File(args[1]):inputXML.getParentFile(); 
		 BasicConfigurator.resetConfiguration();
		 BasicConfigurator.configure();
		 try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// The format gives names such as objects0003.xml for the third batch.
			OMLSplitFilter splitFilter = new OMLSplitFilter("objects%04d.xml", outputDir);
			splitFilter.setParent(xmlReader);
			splitFilter.parse(new InputSource(new FileInputStream(inputXML)));
		 } catch (SAXException e) {
			e.printStackTrace();
		 } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
