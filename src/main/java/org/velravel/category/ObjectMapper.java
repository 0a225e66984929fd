package org.velravel.category;

import org.apache.lucene.document.Document;

/**
 * A mapper converts a category XML file into a lucene document;
 */
public interface ObjectMapper {

	public Document getLuceneDocument();
	
}
