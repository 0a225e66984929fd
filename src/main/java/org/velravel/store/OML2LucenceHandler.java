/*
 * A SAX handler that turns an XML collection into Lucene documents and writes them through the
 * supplied IndexWriter. An entry element starts a fresh document, seeded with the source file's
 * path and modification time when the parse locator gives a file URI. A field element sets up a
 * name and index and store options, and its value and reference children add text to a shared
 * buffer. The field's end adds that text to the document, and the entry's end writes the document
 * in place of any earlier one with the same store id. All this state lives in instance fields, so
 * one handler serves one parse at a time.
 */
package org.velravel.store;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.velravel.category.CategoryConfiguration;
import org.velravel.common.InvalidTermNotation;
import org.velravel.common.OMLTools;
import org.velravel.common.TermFactory;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.OML;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Produce a Lucene Document based on an VelraVel collection example. 
 * 
 */

public class OML2LucenceHandler extends DefaultHandler {
	
	private static final Logger logger = Logger.getLogger(OML2LucenceHandler.class);
	
	/**
	 * The lucene indexing agent filled by this handler and receiving indexed document.
	 */
	private IndexWriter indexWriter;
	
	/**
	 * The lucene document that is being filled by this processing.
	 */
	private Document currentLuceneDocument;
	
	/**
	 * The current field being extracted from the SAX.
	 */
	private Field.Index currentIndex=null;
	private Field.Store currentStore=null;
	/**
	 * The field's type attribute; "reference-list" makes endField add an extra count field as
	 * well.
	 */
	private String currentType=null;
	private UnambiguousTerm currentField;
	/**
	 * Text gathered for the current field; while it is null, endField adds nothing.
	 */
	private StringBuffer currentValue;
	/** Only the text of value elements is a field's value */
	private boolean inValue = false;
	
	/**
	 * The namespace definitions for any prefixed node name that appear in the node local names. 
	 */
	private NamespaceSupport	prefixes;
	
	/**
	 * When using a SAX processor, an object is made available to indicate situation in the SAX parse.
	 * It is stored locally to provide the infrastructure to lookup the provided object path.
	 */
	private Locator	locator;

	/**
	 * Count the number of documents indexed successfully by this stream.
	 */
	int indexCount = 0;

	/**
	 * Documents are only deleted and added through this writer; nothing here commits or closes it.
	 */
	public OML2LucenceHandler(IndexWriter indexWriter) {
		super();
		prefixes = new NamespaceSupport();
		this.indexWriter = indexWriter;
	}

	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		logger.debug("Starting indexing collection");
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// A context is pushed for every element, whatever its namespace, and endElement pops one
		// for every element, so the two stay balanced.
		prefixes.pushContext();
		
		 if( "http://velravel.org/ns/200905/VelraVel".equals(uri)) {
			 
			 if( "index".equals(localName)) {
				 logger.debug("[oml:index]");
			 }else if( "entry".equals(localName)) {
				 startEntry();
			 } else if( "field".equals(localName)) {
				try {
					extractFieldSetup(atts);
				} catch (InvalidTermNotation e) {
					logger.error(e);
					currentField = null; // no stale term: the field is skipped
				}
				// Clearing the buffer here means a field's value comes only from its own value and
				// reference children.
				currentValue = null;
			 } else if ("value".equals(localName)) {
				inValue = true;
				// Several values of one field are joined with single spaces; e.g. values "a" and
				// "b" give "a b".
				if( currentValue == null) {
					currentValue = new StringBuffer();
				} else {
					currentValue.append(" ");
				}
			 } else if ( "object".equals(localName)) {
				 // the object is built from its attributes and added right away
				 startEntry();
				 processObjectAttributes(atts);
				 addCurrentObject();
			 } else if ("reference".equals(localName)) {
				 if( currentValue == null) {
					currentValue = new StringBuffer();
				 } else {
					currentValue.append(" ");
				 }
				 // A reference adds its ref attribute, joined the same way; inValue is left alone,
				 // so any text inside a reference is not collected.
				 currentValue.append(atts.getValue("ref"));
			 }
		 }
	 }

    public void characters (char ch[], int start, int length)
	throws SAXException
    {
		// Text outside value elements, such as whitespace between tags, is dropped.
		if (currentValue != null && inValue) {
		    currentValue.append(ch, start, length);
		}
    }

	public void endElement (String uri, String localName, String qName)
	throws SAXException
	{
		if( "http://velravel.org/ns/200905/VelraVel".equals(uri)) {
			 
			 if( "index".equals(localName)) {
				 logger.debug("[/oml:index]");
			 }else if( "entry".equals(localName)) {
				// Ending an entry writes the document built since its start.
				addCurrentObject();
				logger.debug("  Done with entry");
			 } else if( "field".equals(localName)) {
				 // The field's collected value goes into the document here, once all its value and
				 // reference children are read.
				 endField();
				 logger.debug("    Done with field");
		    }  else if ("value".equals(localName)) {
				inValue = false;
				logger.debug("      Done with value");
			 } else if ( "value".equals(localName)) {
				addCurrentObject();
				logger.debug("  Done with object");
			 } 
		}
		prefixes.popContext();
	}


	

	@Override
	public void setDocumentLocator(Locator locator) {
		logger.debug("Setting document locator");	
		// Kept so startEntry can find the system id of the file being parsed.
		this.locator = locator;
	}

	@Override
	public void endDocument() throws SAXException {
		logger.debug("Finished indexing collection");
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		prefixes.declarePrefix(prefix, uri);
	}
	
	// Indexing

	
	/**
	 * Initalize a document extracted from the XML content.
	 */
	private void startEntry() {
		// Each entry gets a new document; fields added before this point belonged to the previous
		// one.
		currentLuceneDocument = new Document();
		logger.debug("* Adding new object");
		if( locator != null && locator.getSystemId() != null ) {
			try {
				URI systemLocation = new URI(locator.getSystemId());
				if( "file".equals(systemLocation.getScheme()) ) {
					File omlFile = new File(systemLocation.getPath());
					
					// These built-in fields reuse the same current-field state and endField as
					// parsed fields, so they are stored and not analyzed, and the state is cleared
					// after each.
					currentField = new UnambiguousTerm( OML.XMLNS_URI, OML.Attributes.path );
					currentValue = new StringBuffer( omlFile.getAbsolutePath() );
					currentStore = Field.Store.YES;
					currentIndex = Field.Index.NOT_ANALYZED;
					endField();
					
					currentField = new UnambiguousTerm( OML.XMLNS_URI, "modified" );
					// The file's modification time is kept at minute resolution in Lucene's
					// sortable date string form, so seconds are dropped.
					currentValue = new StringBuffer( DateTools.timeToString(omlFile.lastModified(),DateTools.Resolution.MINUTE) );
					currentStore = Field.Store.YES;
					currentIndex = Field.Index.NOT_ANALYZED;
					endField();
				}
			} catch (URISyntaxException e) {
				logger.error(e);
			}
		}
	}
	
	/**
	 * Store the document as being entirely extracted.
	 * @throws SAXException
	 */
	private void addCurrentObject() throws SAXException {
		// The document is detached before writing, so later fields cannot land in it, even if the
		// write fails.
		Document savedDoc = currentLuceneDocument;
		currentLuceneDocument = null;
		try {
			String objectStoreId = savedDoc.get(OML.storeIdField.toString());
			// Earlier documents with this store id, under either field name, are deleted first, so
			// reindexing an object replaces it instead of duplicating it.
			indexWriter.deleteDocuments(new Term(OML.storeIdField.toString(),objectStoreId));
			indexWriter.deleteDocuments(new Term("store",objectStoreId));
			
			indexWriter.addDocument(savedDoc);
			logger.debug("* object added with store-id "+objectStoreId);
			// Counts only documents that reached addDocument, replacements included.
			indexCount ++;
		} catch (CorruptIndexException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
	
	/**
	 * Current field extracted from the SAX.
	 */


	private void extractFieldSetup(Attributes attrs) throws InvalidTermNotation {
		String name = attrs.getValue("name");

    	// A name like "p:title" is split at the first colon and "p" is resolved through the
    	// declared prefixes; a name with no colon falls back to OML.XMLNS_URI.
    	int colonIndex = name.indexOf(":");
    	if( colonIndex >= 0 ) {
    		String prefix = name.substring(0,colonIndex);
    		name = name.substring(colonIndex+1);
    		currentField = new UnambiguousTerm(prefixes.getURI(prefix),name);
    	} else {
    		logger.warn("Field "+name+" did not have any namespace.");
    		currentField = new UnambiguousTerm(OML.XMLNS_URI,name);
    	}
    	
    	String valIndex = attrs.getValue("index");
    	String valAnalyzed = attrs.getValue("analyze");
    	String valNorms = attrs.getValue("norms");
    	String valStore = attrs.getValue("store");
    	currentType = attrs.getValue("type");
    	
    	// With none of the four attributes present, both options stay null and endField asks
    	// CategoryConfiguration for this field.
    	if( valIndex == null && valAnalyzed == null && valNorms == null && valStore == null) {
    		// All values set to null so we use defaults
    		currentIndex = null;
    		currentStore = null;
    	} else {
    	
	    	// A flag takes its default only when its attribute is absent; any value other than the
	    	// flag's own word turns it off, e.g. index="no" gives Field.Index.NO.
	    	boolean wantIndex = (valIndex != null) ? "index".equals(valIndex) : true;
	    	boolean wantAnalyzed = (valAnalyzed != null) ? "analyze".equals(valAnalyzed) : false;
	    	boolean wantNorms = (valNorms != null) ? "norms".equals(valNorms) : false;
	    	boolean wantStore = (valStore != null) ? "store".equals(valStore) : false;
	    	
	    	currentIndex = Field.Index.ANALYZED;
	    	if ( wantIndex ) {
	    		if ( wantAnalyzed ) {
	    			// E.g. analyze="analyze" alone gives ANALYZED_NO_NORMS; adding norms="norms"
	    			// gives ANALYZED.
	    			currentIndex = wantNorms ? Field.Index.ANALYZED : Field.Index.ANALYZED_NO_NORMS;
	    		} else {
	    			currentIndex = wantNorms ? Field.Index.NOT_ANALYZED : Field.Index.NOT_ANALYZED_NO_NORMS;
	    		}
	    	} else {
	    		currentIndex = Field.Index.NO;
	    	}
	    	currentStore = wantStore ? Field.Store.YES : Field.Store.NO;
    	}
	}
	
	private void endField() {
		// A field lacking a name or a value adds nothing, and its state is then left in place
		// until the next field setup overwrites it.
		if (currentValue != null && currentField != null) {
			String fieldName = currentField.getIndexNotation(TermFactory.getNamespaceContext());
			String fieldValue = currentValue.toString();
			// Options the XML left unset fall back to the category configuration for this term.
			Field.Store fieldStore = ( currentStore != null ) ? currentStore : CategoryConfiguration.lookupStoreType(currentField);
			Field.Index fieldIndex = ( currentIndex != null ) ? currentIndex : CategoryConfiguration.lookupIndexType(currentField);
			
			logger.debug("  + Adding field "+fieldName+" with value "+fieldValue+"("+fieldStore+" "+ fieldIndex+")");
			
			if( currentType != null && "reference-list".equals(currentType) ) {
				// Leading spaces are stripped before splitting, so " a b  c" counts 3; an empty
				// value still counts 1, since splitting "" yields one element.
				String content = fieldValue.replaceFirst("^[ ]*", "");
				int count = content.split("[ ]+").length;
				logger.debug("  + Adding count field COUNT__"+fieldName+" with value "+count);
				// The count is stored but not analyzed, under the field name prefixed with
				// "COUNT__".
				currentLuceneDocument.add( new Field("COUNT__"+fieldName,""+count, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
			}
			
			currentLuceneDocument.add( new Field(fieldName,fieldValue, fieldStore, fieldIndex));
			// Resetting every setting keeps one field's options from leaking into the next.
			currentField = null;
			currentStore = null;
			currentIndex = null;
			currentValue = null;
			currentType = null;
		}
	}
	
	private void processObjectAttributes(Attributes attrs) {
		int count = attrs.getLength();
				
		// The category attribute is resolved to a namespace URI once, before the loop, and that
		// URI replaces the attribute's value.
		String catPrefix = attrs.getValue("http://velravel.org/ns/200905/VelraVel", "category");
		URI catNamespace = OMLTools.determineCategoryURI(catPrefix, prefixes );
		String catNamespaceStr = catNamespace == null ? null : catNamespace.toString();
		
		for ( int i = 0 ; i < count ; i++ ) {
			try {
				String namespace = attrs.getURI(i);
				// Namespace declarations are themselves attributes here and are not indexed.
				if (!"http://www.w3.org/2000/xmlns/".equals(namespace)) {
					String nodename = attrs.getLocalName(i);
					String value = attrs.getValue(i);
					
					if( namespace.equals("http://velravel.org/ns/200905/VelraVel")
							&& "category".equals(nodename)) {
						// The resolved category URI is stored instead of the raw prefix; it is
						// null when no category could be determined.
						value = catNamespaceStr;
					}
					currentValue = new StringBuffer();
					currentValue.append(value);
					currentField = new UnambiguousTerm(new URI(namespace), nodename);
					// Object attributes carry no options of their own, so index and store come
					// from the category configuration.
					currentIndex = CategoryConfiguration.lookupIndexType(currentField);
					currentStore = CategoryConfiguration.lookupStoreType(currentField);
					endField();
				}
			} catch (URISyntaxException e) {
				// A bad namespace URI skips only that attribute; the rest of the object is still
				// indexed.
				logger.error(e);
			}
		}
	}

	public long getIndexCount() {
		return indexCount;
	}
}
