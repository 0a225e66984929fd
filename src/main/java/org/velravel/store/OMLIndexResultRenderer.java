/*
 * Renders one page of Lucene search hits as an oml:object-list document in which each hit is
 * written as an empty oml:object element. Its attributes are built only from the fields stored in
 * the index. Every namespace known to the NamespaceHelper is declared on the root, and the same
 * helper supplies each attribute's prefix, so the prefixes used later are already bound.
 */
package org.velravel.store;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.velravel.common.InvalidTermNotation;
import org.velravel.common.TermFactory;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;

/**
 * An implementation of {@link OMLRenderer}
 * producing an XML serialization of {@link ScoreDoc}'s
 * obtain from a query to the Lucene index held by the store.
 * 
 *
 */
public class OMLIndexResultRenderer implements OMLRenderer {

	Logger logger = Logger.getLogger(OMLIndexResultRenderer.class);
	
	StoreCollectionBackend store;
	IndexSearcher searcher;
	Element context;
	String collection;
	int page, pageSize,totalHits;
	ScoreDoc[] hits;
	/**
	 * The same helper both declares the root's namespaces and picks the prefix for each attribute,
	 * which keeps the two consistent.
	 */
	NamespaceHelper nh = new NamespaceHelper();


	/**
	 * An implementation of {@link OMLRenderer}
	 * producing an XML serialization of {@link ScoreDoc}'s
	 * obtain from a query to the Lucene index held by the store.
	 * Only information stored in the index will be returned.
	 */		
	public OMLIndexResultRenderer(
			StoreCollectionBackend store, IndexSearcher searcher, 
			Element context, String collection,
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
			xmlWriter.writeStartDocument("utf8", "1.0");			
			xmlWriter.writeStartElement("oml","object-list", "http://velravel.org/ns/200905/VelraVel");
			for (Map.Entry<String, String> entry : nh.getEntrySet()) {
				xmlWriter.writeNamespace(entry.getKey(), entry.getValue());
			}
			xmlWriter.flush();
			// The paging attributes are added while the root start tag is still open.
			xmlWriter.writeAttribute("pageSize", Integer.toString(pageSize));
			xmlWriter.writeAttribute("page", Integer.toString(page));
			xmlWriter.writeAttribute("total-hits", Integer.toString(totalHits));				
			if (context != null) {
				try {					
					// the list's start tag is closed and written before the context
					xmlWriter.writeCharacters("");
					xmlWriter.flush();
					XMLHelper.serialize(context, writer);
				} catch (XMLException e) {
					logger.error(e);
				}
				// The context is written directly to the writer, which is flushed before the
				// per-hit output continues.
				writer.flush();
			}
			// page is 1-based: page 2 with pageSize 10 covers hits 10 to 19, clamped to
			// hits.length below.
			int startIndex = (page-1)*pageSize;
			int endIndex = startIndex+pageSize;
			if (hits.length < endIndex)
				endIndex = hits.length;
			for (int i = startIndex; i<endIndex; i++) {
				Document doc = searcher.doc(hits[i].doc);
				List<Fieldable> luceneFields = doc.getFields();
				xmlWriter.writeStartElement("oml", "object", "http://velravel.org/ns/200905/VelraVel");
				Map<String, StringBuffer> attributes = new HashMap<String, StringBuffer>();
				// Only stored fields are collected. Repeated values for the same field name are
				// joined with single spaces, so values "a" and "b" become "a b".
				for (Fieldable field : luceneFields) {
					if (field.isStored()) {
						String name = field.name();
						// Fields whose names start with COUNT__ are left out of the output.
						if (name.startsWith("COUNT__")) {
							logger.debug("Skipping counter field "+name);
							continue;
						}
						StringBuffer buffer = attributes.get(name);
						if (buffer == null) {
							buffer = new StringBuffer(field.stringValue());
							attributes.put(name, buffer);
						} else {
							buffer.append(' ');
							buffer.append(field.stringValue());
						}
					} else {
						logger.debug("Skipping unstored field "+field.name());
					}
				}
				// The map is a HashMap, so the attribute order within an object is not fixed.
				for (Map.Entry<String, StringBuffer> entry : attributes.entrySet()) {
					try {
						// Each field name is parsed as a term against TermFactory's namespace
						// context. A name that doesn't parse is logged and dropped, and the
						// remaining attributes are still written.
						UnambiguousTerm attrName = new UnambiguousTerm(entry.getKey(),
								TermFactory.getNamespaceContext());
						String value = entry.getValue().toString();
						String namespace = attrName.getNamespace().toString();
						String prefix = nh.getPrefix(namespace);
						xmlWriter.writeAttribute(prefix, namespace, attrName.getTerm(), value);
					} catch (InvalidTermNotation e) {
						logger.warn(e);
					}
				}
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			// Stream-writer failures are rethrown as IOException.
			throw new IOException(e);
		}
	}
}
