/*
 * Renders one page of Lucene search hits as an oml:object-list document in which each hit is
 * written out as its full stored object file, not just its index fields. The root start tag
 * carries the paging attributes and a dc namespace declaration, and may be followed by a
 * serialized context element. For each hit on the page, the store supplies the object's file path,
 * recalculating it from category, store id and datasource when the indexed path is missing or
 * stale. The file is then parsed through an OMLReferenceExpansionFilter that writes into the same
 * stream writer.
 */
package org.velravel.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.velravel.ns.OML;
import org.velravel.xml.SAXFilteredContentHandler;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An implementation of {@link OMLRenderer}
 * producing an XML serialization of {@link ScoreDoc}'s
 * obtain from a query to the Lucene index held by the store.
 *
 */
public class OMLExpandedResultRenderer implements OMLRenderer {

	Logger logger = Logger.getLogger(OMLExpandedResultRenderer.class);
	
	/**
	 * The backend resolves each hit's file path and is handed to the expansion filter for nested
	 * objects.
	 */
	StoreCollectionBackend store;
	IndexSearcher searcher;
	Element context;
	String collection;
	/**
	 * page is 1-based. totalHits is only echoed in the total-hits attribute; the loop is bounded
	 * by hits.length.
	 */
	int page, pageSize, totalHits;
	ScoreDoc[] hits;


	/**
	 * An implementation of {@link OMLRenderer}
	 * producing an XML serialization of {@link ScoreDoc}'s
	 * obtain from a query to the Lucene index held by the store.
	 * Should the object really exist, a parse is performed which
	 * will expand references to nested objects.
	 */	
	public OMLExpandedResultRenderer(StoreCollectionBackend store, IndexSearcher searcher, Element context, String collection, 
			int page, int pageSize, ScoreDoc[] hits, int totalHits) {
		this.store = store;
		this.searcher = searcher;
		this.context = context;
		this.collection = collection;
		this.page = page;
		this.pageSize = pageSize;
		this.hits = hits;
		this.totalHits = totalHits;
	}	
	

	/**
	 * Renders a query response to the given writer.
	 * 
	 * @param writer the output writer
	 */
	@Override
	public void render(Writer writer) throws IOException {
		try {
			XMLStreamWriter xmlWriter =	XMLHelper.createXMLWriter(writer);
			xmlWriter.writeStartDocument("utf-8", "1.0");
			xmlWriter.writeStartElement("oml","object-list", "http://velravel.org/ns/200905/VelraVel");
			xmlWriter.writeAttribute("pageSize", Integer.toString(pageSize));
			xmlWriter.writeAttribute("page", Integer.toString(page));
			xmlWriter.writeAttribute("total-hits", Integer.toString(totalHits));		
			xmlWriter.writeNamespace("dc", "http://purl.org/dc/terms");
			if (context != null){
				try {
					// the list's start tag is closed and written before the context
					xmlWriter.writeCharacters("");
					// The flush pushes the buffered list start tag out to the writer before
					// XMLHelper.serialize writes the context directly to it, so the context lands
					// inside the list.
					xmlWriter.flush();
					XMLHelper.serialize(context, writer);
				} catch (XMLException e) {
					logger.error(e);
				}
			}
			// For example, page 3 with pageSize 10 covers hits 20 to 29.
			int startIndex = (page-1)*pageSize;
			int endIndex = startIndex+pageSize;
			// The end index is clamped to the hits actually held: with 25 hits, page 3 renders
			// hits 20 to 24. If the start index is already past the end, no objects are written.
			if (hits.length < endIndex) {
				endIndex = hits.length;
			}
			for (int i = startIndex;i<endIndex;i++) {
				Document doc = searcher.doc(hits[i].doc);
				String objectId = doc.get(OML.storeIdField.toString());
				String filePath = store.getPathForDoc(doc, objectId);
				File path = (filePath != null) ? new File(filePath) : null;
				// A null path or a file that doesn't exist triggers recomputing the path from the
				// indexed category, store id and datasource.
				if (path == null || !path.exists()) {
					logger.error("Object with no or erroneous path index (trying to calculate it).");
					String category = doc.get(OML.categoryField.toString());
					String datasource = doc.get(OML.datasourceField.toString());
					// An absent datasource is passed on as an empty string.
					if (datasource == null) {
						datasource = "";
					}
					try {
						path = store.getObjectPath(collection, new URI(category), objectId, datasource);
						logger.info(" Corrected path : " + path.getAbsolutePath());
					} catch (URISyntaxException e) {
						logger.error(e);
					}
				}
				if (path != null) {					
					if (path.exists()) {	
						try {
							XMLReader reader = XMLHelper.createXMLReader();
							// A fresh filter is built for each object, and its content handler
							// writes the parsed events straight into the open list.
							OMLReferenceExpansionFilter filter = new OMLReferenceExpansionFilter(store);
							filter.setParent(reader);
							filter.setContentHandler(new SAXFilteredContentHandler(xmlWriter));
							try {
								filter.parse(new InputSource(new FileInputStream(path)));
							} catch (SAXException e) {
								// hack to evade unbound "dc" prefixes: re-parse with an injected declaration
								if ("The prefix \"dc\" for attribute \"dc:modified\" associated with an element type \"oml:object\" is not bound.".equals(e.getMessage())) {
									Reader origReader = new FileReader(path);
									// The rebuilt text is the file's first 12 characters, then the
									// dc namespace declaration, then the rest of the file read in
									// chunks of 1024 characters.
									StringBuffer correction = new StringBuffer(13);									
									char[] buffer = new char[1024];
									int read = origReader.read(buffer, 0, 1024);
									// If the file holds fewer than 12 characters, there is nowhere
									// to splice the declaration, so the original exception is
									// rethrown.
									if (read < 12) {
										throw e;
									}
									for (int k = 0;k < 12; k++) {
										correction.append(buffer[k]);
									}
									correction.append("xmlns:dc='http://purl.org/dc/terms' ");
									for (int k = 12;k < read; k++) {
										correction.append(buffer[k]);
									}
									do {
										// read returns -1 at end of file, which appends nothing
										// and ends the loop.
										read = origReader.read(buffer, 0, 1024);
										for (int k = 0; k<read; k++) {
											correction.append(buffer[k]);
										}
									} while (read >= 0);
									filter.parse(new InputSource(new StringReader(correction.toString())));
								} else
									throw e;
							} finally {
								// The filter is closed even when the parse or the re-parse fails.
								filter.close();
							}
						} catch (XMLException e) {
							logger.error(e);
						} catch (SAXException e) {
							logger.error(e);
						} catch (StoreException e) {
							logger.error(e);
						}						
					} else {
						logger.error("Missing file : " + path.getAbsolutePath());
					}					
				} else {
					logger.error("Object path still null after correction !!");
				}				
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			// Only stream-writer failures abort rendering, and they surface as IOException.
			throw new IOException(e);
		}
	}
}
