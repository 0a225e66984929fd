/*
 * Streams one page of Lucene search hits as an XML object list. It writes an opening root element
 * carrying the paging attributes, then copies each hit's stored file verbatim, then writes the
 * closing tag. For each hit in the page window it loads the indexed document and asks the store
 * backend for the file path. When no path was indexed, it rebuilds one from category, datasource
 * and id. Hits whose path stays unresolved or whose file is missing are logged and skipped.
 */
package org.velravel.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.velravel.ns.OML;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;

public class OMLRawResultRenderer implements OMLRenderer {

	Logger logger = Logger.getLogger(OMLRawResultRenderer.class);
	StoreCollectionBackend store;
	IndexSearcher searcher;
	Element context;
	String collection;
	int page;
	int pageSize;
	int totalHits;
	ScoreDoc[] hits;
	
	public OMLRawResultRenderer(StoreCollectionBackend store, IndexSearcher searcher, Element context, String collection, int page, int pageSize, ScoreDoc[] hits, int totalHits) {
		this.store = store;
		this.searcher = searcher;
		this.context = context;
		this.collection = collection;
		this.page = page;
		this.pageSize = pageSize;
		this.hits = hits;
		this.totalHits = totalHits;
	}
	
	@Override
	public void render(Writer writer) throws IOException {
		writer.write("<?xml version='1.0' encoding='utf-8' ?>\n");
		writer.write("<oml:object-list xmlns:oml=\"http://velravel.org/ns/200905/VelraVel\" " +
				"pageSize=\""+ pageSize + "\" " +
				"page=\"" + page + "\" " +
				"total-hits=\"" + totalHits + "\">");
		if (context!=null) // Add the XML context to the result to reconstruct the query origin if necessary
		{
			try {
				XMLHelper.serialize(context, writer);
			} catch (XMLException e) {
				logger.error(e);
			}
		}
		// Flushing here sends the header and context out before the per-hit file copies begin.
		writer.flush();
		// The page is 1-based: page 2 with pageSize 20 gives indices 20 up to 40 exclusive, and
		// endIndex is clamped to hits.length so a short last page stops early.
		int startIndex = (page-1)*(pageSize);
		int endIndex   = startIndex+pageSize;
		if (hits.length<endIndex) endIndex=hits.length;
		for (int i=startIndex;i<endIndex;i++)
		{
			Document doc = searcher.doc(hits[i].doc);
			String objectId = doc.get(OML.storeIdField.toString());
			String filePath = store.getPathForDoc(doc, objectId);
			// A null path from the backend triggers the rebuild below instead of failing.
			File path = filePath!=null?new File(filePath):null;
			if (path==null)
			{
				logger.error("Object without any path index (trying to calculate it).");
				String category=doc.get(OML.categoryField.toString());
				String datasource=doc.get(OML.datasourceField.toString());
				if (datasource==null) datasource="";
				try {
					// A null category or an unparsable category URI leaves path null, which is
					// handled after the catch.
					path=store.getObjectPath(collection, new URI(category), objectId, datasource);
					logger.info(" Corrected path : "+path.getAbsolutePath());
				} catch (URISyntaxException e) {
					logger.error(e);
				}
			}
			if (path!=null)
			{
				if (path.exists())
				{
					// The file is decoded as UTF-8 and copied as raw text into the list with no
					// XML parsing.
					InputStreamReader reader = new InputStreamReader(new FileInputStream(path), "utf-8");
					try {
						IOUtils.copy(reader, writer);
					} finally {
						reader.close();
					}
					writer.flush();
				}
				else 
					logger.error("Missing file : "+path.getAbsolutePath());
			}
			else
				logger.error("Object path still null after correction !!");
		}
		writer.write("</oml:object-list>");
		writer.flush();
	}

}
