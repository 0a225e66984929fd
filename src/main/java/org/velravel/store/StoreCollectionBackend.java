/*
 * Keeps one collection's store: object XML files on disk, binary resources in their own
 * directories with a meta.xml beside them, and a Lucene index that maps store ids to file paths
 * and serves searches. Object writes run through JAXP transformers, either as a plain DOM copy or
 * through a SAX filter, and usually land in a temp file that is then moved over the object path
 * from Configuration. Index writes share one IndexWriter whose use is counted, so indexObject,
 * removeObject and optimizeIndex need a prior openIndexWriter and a matching closeIndexWriter
 * afterwards. Reads open a fresh read-only IndexReader on each call and close it. Resources are
 * copied in with an MD5 sum and profiled metadata, and prepareResource derives cached resized
 * renditions through the ImageConverter.
 */
package org.velravel.store;

import com.zalsanex.profiling.ProfileListener;
import com.zalsanex.profiling.Profiler;
import com.zalsanex.profiling.ProfilingException;
import com.zalsanex.thumbnailing.StoryThumbnailFinder;
import com.zalsanex.util.ResourceManager;
import com.zalsanex.webapi.Gravatar;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import magick.MagickException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermsFilter;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.lucene.util.Version;
import org.velravel.common.InvalidTermNotation;
import org.velravel.common.OMLTools;
import org.velravel.common.ThumbnailFinder;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.ns.OML;
import org.velravel.util.FileManager;
import org.velravel.util.Misc;
import org.velravel.util.UnsupportedFormatException;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.LocatorImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Instances come from StoreBackendFactory, as getCollectionStore shows; the constructor is
 * protected and opens no index, so a new backend does no disk I/O beyond resolving its index
 * directory.
 */
public class StoreCollectionBackend {

	static Logger logger = Logger.getLogger(StoreCollectionBackend.class);

	static int totalCount = 0;
	static int currentCount = 0;

	/**
	 * Maps an exact category URI to a finder that picks a thumbnail for objects of that category;
	 * calcThumbnailResourceForObject asks this map first. The map holds a single entry, so objects
	 * of any other category go straight to the resource, email and image fallbacks.
	 */
	HashMap<URI, ThumbnailFinder> thumbnailFinders = new HashMap<URI, ThumbnailFinder>(){{
		put(OMLTools.toURI("http://109lab.com/ns/categories/content/story"), new StoryThumbnailFinder());
	}};

	String collection;

	/**
	 * Resolved once in the constructor from the configuration; every read path reopens it per
	 * call, and search treats a directory that does not exist as an empty result.
	 */
	File indexDir;
	/**
	 * Null until openIndexWriter creates it and set back to null when the last closeIndexWriter
	 * closes it. indexObject(File), removeObject and optimizeIndex use it directly, so calling
	 * them outside an open/close pair fails on the null reference.
	 */
	IndexWriter indexWriter;
	/**
	 * Assigned in openIndexWriter before clearLock runs, so both the forced unlock and the new
	 * writer's directory use the same lock factory.
	 */
	private LockFactory lockFactory;

	private Configuration conf;

	/**
	 * Fed into OMLConsistencyFilter and generateGUID, so changing it changes every guid generated
	 * afterwards; guids already stored on objects keep the old domain.
	 */
	String serviceDomain = "service.example";

	/**
	 * prepareResource calls this converter whenever a rendition is not yet cached, so it must be
	 * set before any resource is rendered.
	 */
	ImageConverter imageConverter;

	ResourceManager resourceManager;

	/**
	 * @param serviceDomain the serviceDomain to set
	 */
	public void setServiceDomain(String serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	/**
	 * @return the serviceDomain
	 */
	public String getServiceDomain() {
		return serviceDomain;
	}

	public ImageConverter getImageConverter() {
		return imageConverter;
	}

	public void setImageConverter(ImageConverter converter) {
		this.imageConverter = converter;
	}

	/**
	 * Only records the collection and its index directory; neither the directory nor the index has
	 * to exist yet, as openIndexWriter creates a fresh index when the directory is missing or
	 * empty.
	 */
	protected StoreCollectionBackend(String collection, Configuration conf) throws StoreException {
		this.collection = collection;
		this.conf = conf;
		indexDir = conf.getCollectionIndexDirectory(collection);
	}

	public void setResourceManager(ResourceManager resManager){
		this.resourceManager = resManager;
	}

	/**
	 * Process a stream containing raw data representing an object
	 */
	public void storeObject(InputSource source) throws StoreException{
		// Streams the raw XML through OMLConsistencyFilter in an identity transform, writes the
		// result to a temp file, then uses the category, store id and datasource the filter
		// collected to find the final path. No DOM is built for the object. Checked exceptions
		// from parsing, transforming or moving are all wrapped in StoreException.
		try{
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer trans = transFactory.newTransformer();
			Source filteredSource = null;
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			OMLConsistencyFilter storeFilter = new OMLConsistencyFilter(this.getServiceDomain(), this.collection);
			storeFilter.setParent(xmlReader);
			filteredSource = new SAXSource(storeFilter, source);

			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			File tempFile = FileManager.getSystemFileManager().newTempFile();
			StreamResult result = new StreamResult(tempFile);
			trans.transform(filteredSource, result);


			// These values are read from the filter after the transform has pushed the whole
			// document through it. A missing datasource becomes the empty string, the same value
			// getAttributeNS gives for a missing attribute in the Element-based methods, so both
			// paths resolve to the same file.
			URI categoryURI = storeFilter.getOMLCategory();
			String objStoreId = storeFilter.getOMLStoreId();
			String datasource = storeFilter.getOMLDataSource();
			if (datasource==null) datasource = "";

			File dataFile = conf.getObjectPath(collection, categoryURI, objStoreId, datasource);
			if (dataFile.exists()){
				File bakFile = new File(dataFile.getParentFile(), dataFile.getName()+".bak");
				FileUtils.deleteQuietly(bakFile);
				FileUtils.moveFile(dataFile, bakFile);
			}
			FileUtils.moveFile(tempFile, dataFile);
		}catch(TransformerConfigurationException e){
			throw new StoreException(e);
		}catch(SAXException e){
			throw new StoreException(e);
		}catch(TransformerException e){
			throw new StoreException(e);
		}catch(IOException e){
			throw new StoreException(e);
		}
	}


	/**
	 * Overwrites any existing file for the object and logs through the class logger.
	 */
	public String storeObject(Element object) throws StoreException {
		return storeObject(object, true);
	}

	public String storeObject(Element object, boolean overwrite) throws StoreException {
		return storeObject(object, overwrite, logger);
	}
	
	/**
	 * Fills in the identity attributes on the given element in place, stamps its modified and
	 * created dates, and writes it to its object path. It returns the guid even when the write is
	 * skipped because the file exists and overwrite is false. Any exception, including a failed
	 * write, comes back wrapped in StoreException.
	 */
	public String storeObject(Element object, boolean overwrite, Logger logger) throws StoreException {
		if (!OMLTools.isOMLObject(object))
			throw new StoreException("Requested storage of an element which is not an OML object");
		
		String omlPrefix = object.getPrefix();
		
		try{
			File dataFile;
			String datasource;
			
			Document doc = object.getOwnerDocument();
	
			// if the object doesn't have a category, try to determine it
			URI categoryURI = OMLTools.determineCategoryURI(object);
	
			String objStoreId = null;
			if (object.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id")){
				objStoreId = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");			
			}
	
			// if the object doesn't have an id maybe it has a global one
			String objectGuid = null;		
			if (object.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "id")){
				objectGuid = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "id");			
			}	
	
			// The store id is chosen in this order: an existing non-empty store-id, then one
			// computed from the global id with Misc.md5hex36, then a random Misc.uuid(). The
			// second case ties the store id to the guid, so re-storing an object that has the same
			// global id maps it to the same file.
			if (objStoreId == null || "".equals(objStoreId)){
				if (objectGuid != null && !"".equals(objectGuid)){
	
					objStoreId = Misc.md5hex36(objectGuid);
				}else{
	
					objStoreId = Misc.uuid();
				}
			}
			
			// Only an absent id attribute triggers generation, with the guid built from service
			// domain, collection, category and the store id chosen above.
			if (objectGuid == null){
				objectGuid = generateGUID(getServiceDomain(), collection, categoryURI, objStoreId);				
			}
	
			if (objectGuid == null || objStoreId == null)
				throw new StoreException("store-id or object-id missing");
	
			// setAttributeNodeNS replaces any attribute with the same namespace and local name, so
			// re-storing updates id and store-id rather than duplicating them. Reusing the
			// element's own prefix makes the attributes serialize under the same prefix as the
			// element.
			Attr globalId = doc.createAttributeNS("http://velravel.org/ns/200905/VelraVel", "id");
			globalId.setNodeValue(objectGuid);
			globalId.setPrefix(omlPrefix); // the ns will be added automatically
			object.setAttributeNodeNS(globalId);
	
			Attr storeId = doc.createAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");
			storeId.setNodeValue(objStoreId);
			storeId.setPrefix(omlPrefix);
			object.setAttributeNodeNS(storeId);
	
			// Category could be an attribute
			Attr categoryAttr = object.getAttributeNodeNS("http://velravel.org/ns/200905/VelraVel", "category");
			// The category attribute is only rewritten when it is already there, normalising it to
			// the determined URI; an object whose category came from elsewhere gets no attribute
			// added.
			if (categoryAttr != null && categoryURI != null)
				categoryAttr.setValue(categoryURI.toString());
	
			// modified is refreshed on every store, while created is written only the first time,
			// so it keeps the original creation stamp across overwrites.
			Attr modifiedDate = doc.createAttributeNS("http://purl.org/dc/terms", "modified");
			modifiedDate.setNodeValue(Misc.now());
			modifiedDate.setPrefix("dc");
			object.setAttributeNodeNS(modifiedDate);
	
			if (!object.hasAttributeNS("http://purl.org/dc/terms", "created")){
				Attr createdDate = doc.createAttributeNS("http://purl.org/dc/terms", "created");
				createdDate.setNodeValue(Misc.now());
				createdDate.setPrefix("dc");
				object.setAttributeNodeNS(createdDate);	
			}
	
			datasource = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "datasource");
			dataFile = conf.getObjectPath(collection, categoryURI, objStoreId, datasource);
			if (dataFile.exists() && !overwrite){
				logger.info("Skipping object since overwite was set to false location :" + dataFile);
			}else{
				File parentDir = dataFile.getParentFile();
				// mkdirs also returns false when the directory already exists, which is the usual
				// case when overwriting, so this error line can appear on writes that then succeed
				// normally.
				boolean parentOk = parentDir.mkdirs();
				if (!parentOk){
					logger.error("Could not make parent directory for " + dataFile + " (trying anyway to write)");
				}
				
				logger.info("Writing new object to store location :" + dataFile);
				TransformerFactory transFactory = TransformerFactory.newInstance();
				Transformer trans = transFactory.newTransformer();
				// Unlike the other write paths, this one writes straight to the final file with no
				// temp file or backup. The stream is closed in finally so a failed transform does
				// not leave the file handle open.
				OutputStream os = new BufferedOutputStream(new FileOutputStream(dataFile));
				StreamResult result = new StreamResult(os);
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				try{
					trans.transform(new DOMSource(object), result);
				}finally{
					os.close();
				}
			}
			return objectGuid;
		}catch(Exception e){
			throw new StoreException(e);
		}
	}

	/**
	 * Merges the given element into the stored object through OMLUpdateFilter, with soft passed
	 * through to the filter, or writes the element as-is when there is no stored content. Requires
	 * a non-empty store-id, since that and the category and datasource pick the file to update.
	 */
	public void updateObject(Element object, boolean soft, String createIfNotExists) throws StoreException {

		if (!OMLTools.isOMLObject(object))
			throw new StoreException("Requested update of an element which is not an OML object");

		try{
			File tempFile, dataFile;
			String datasource;

			// if the object doesn't have a category, try to determine it
			URI categoryURI = OMLTools.determineCategoryURI(object);

			String objStoreId = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");
			if (objStoreId == null || "".equals(objStoreId))
				throw new StoreException("Requested  update of an object without specifying its store-id");


			datasource = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "datasource");
			tempFile = FileManager.getSystemFileManager().newTempFile();
			dataFile = conf.getObjectPath(collection, categoryURI, objStoreId, datasource);



			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer trans = transFactory.newTransformer();
			StreamResult result = new StreamResult(tempFile);

			Source filteredSource = null;

			// A missing or zero-length file cannot be parsed, so the element itself becomes the
			// new content. In this branch the XML declaration is not suppressed, unlike the
			// filtered branch below.
			if (!dataFile.exists() || dataFile.length()==0){
				// will create a new object
				logger.warn("Creating or replacing a non existant or empty object file");
				filteredSource = new DOMSource(object);
			}else{

				XMLReader xmlReader = XMLReaderFactory.createXMLReader();
				OMLUpdateFilter updateFilter = new OMLUpdateFilter(object, soft);
				updateFilter.setParent(xmlReader);
				filteredSource = new SAXSource(updateFilter, new InputSource(new FileReader(dataFile)));

				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}

			logger.info("Rewriting updated object to temp location :" + tempFile);
			trans.transform(filteredSource, result);
			// The timestamped backup exists only while the swap runs: the live file is moved aside
			// because moveFile will not overwrite, the temp file takes its place, and the backup
			// is then deleted. If moving the temp file fails, the exception leaves the backup in
			// place.
			File dataFileBak = new File(dataFile.getParent(), dataFile.getName()+"."+Misc.formatTimestamp(new Date())+".bak");
			if (dataFileBak.exists()) FileUtils.deleteQuietly(dataFileBak);
			if (dataFile.exists()){
				FileUtils.moveFile(dataFile,dataFileBak);
				FileUtils.deleteQuietly(dataFile);
			}
			FileUtils.moveFile(tempFile,dataFile);
			FileUtils.deleteQuietly(dataFileBak);

		}catch(Exception e){
			throw new StoreException(e);
		}
	}


	public static String generateGUID(String serviceDomain, String collection, URI categoryURI,
			String objStoreId) {

		StringBuffer buffer= new StringBuffer("guid://");
		String categoryHash = categoryURI == null ? "uncategorized" : Misc.md5(categoryURI.toString());

		buffer.append(serviceDomain).append('/').append(collection).append('/').
		append(categoryHash).append('/').append(objStoreId);

		return URI.create(buffer.toString()).toASCIIString();		
		
	}



	/**
	 * Finds the file of the object whose store-id field exactly equals storeId. It returns null
	 * when there is no hit or when opening or searching the index throws IOException, which
	 * includes an index that has not been created yet. When several documents match, only the top
	 * hit is used.
	 */
	public File lookupObjectFile(String storeId){
		File objectFile = null;

		IndexReader indexReader = null;
		IndexSearcher searcher = null;

		try{

			ScoreDoc[] hits;
			logger.info("Fetching object: " + storeId + " in " + indexDir);

			indexReader = IndexReader.open(FSDirectory.open(indexDir), true);
			searcher = new IndexSearcher(indexReader);

			Query q = new TermQuery(new Term(OML.storeIdField.toString(), storeId));
			searcher.search(q, null, 1);

			// check whether we got anything
			TopDocsCollector<?> collector = TopScoreDocCollector.create(1, true);
			searcher.search(q, collector);

			int totalHits = collector.getTotalHits();
			logger.debug("Found objects: " +totalHits);
			hits = collector.topDocs().scoreDocs;

			logger.debug("Hit count : " + hits.length);

			if (hits.length>0){

				org.apache.lucene.document.Document doc = searcher.doc(hits[0].doc);							
				String path = getPathForDoc(doc, storeId);
				objectFile = new File(path);
			}

		}catch(IOException e){
			objectFile = null;
		}finally{
			if (searcher!=null)
				try {
					searcher.close();
				} catch (IOException e) {
					logger.info(e);
				}
			if (indexReader != null) 
				try {
					indexReader.close();
				} catch (IOException e) {
					logger.info(e);
				}
		}
		return objectFile;
	}

	/**
	 * Uses the same exact store-id search as lookupObjectFile but only reports whether a hit
	 * exists. An unreadable or missing index counts as "not there" rather than raising an error.
	 */
	public boolean checkIfObjectExists(String storeId){
		boolean res = false;
		IndexReader indexReader = null;
		try{
			ScoreDoc[] hits;
			logger.info("Fetching object: " + storeId + " in " + indexDir);

			indexReader = IndexReader.open(FSDirectory.open(indexDir), true);
			IndexSearcher searcher = new IndexSearcher(indexReader);

			Query q = new TermQuery(new Term(OML.storeIdField.toString(), storeId));
			searcher.search(q, null, 1);

			// check whether we got anything
			TopDocsCollector<?> collector = TopScoreDocCollector.create(1, true);
			searcher.search(q, collector);

			int totalHits = collector.getTotalHits();
			logger.debug("Found objects: " +totalHits);
			hits = collector.topDocs().scoreDocs;

			logger.debug("Hit count : " + hits.length);

			if (hits.length>0){

				res = true;
			}

		}catch(IOException e){
			res = false;
		}finally{
			if (indexReader != null) 
				try {
					indexReader.close();
				} catch (IOException e) {
					logger.info(e);
				}
		}
		return res;
	}

	/**
	 * Returns null when the document has neither the namespaced path field nor the plain one.
	 */
	String getPathForDoc(org.apache.lucene.document.Document doc, String storeId){
		// We need to support both for old indices
		String path = doc.get(OML.pathField.toString());
		if (path == null){
			logger.info("Object " + storeId + " still using 'path' field without a namespace.");
			path = doc.get("path");
		}
		return path;		
	}



	/**
	 * Indexes the stored file that the element's store id, category and datasource point to, not
	 * the element in memory, so changes not yet written with storeObject or updateObject are not
	 * indexed. A missing store-id reads as the empty string and is refused with a log line.
	 */
	public void indexObject(Element object) throws StoreException{

		String objId = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");
		if (!"".equals(objId)){

			URI category = OMLTools.determineCategoryURI(object);
			String datasource = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "datasource");
			File objectFile = conf.getObjectPath(collection, category, objId, datasource);
			indexObject(objectFile);
		}else{
			logger.error("Refusing to index object with no store-id");
		}
	}

	/**
	 * Lazily loaded indexing state: the flag and compiled templates are shared by all threads, and
	 * threadMap keeps one Transformer per thread id for reuse on later calls.
	 */
	boolean indexSourceInitialized = false;
	Templates indexingTemplates=null;
	HashMap<Long, Transformer> threadMap = new HashMap<Long, Transformer>();

	/**
	 * Compiles index-adapter.xsl once under a double-checked lock. The flag is set in finally, so
	 * a stylesheet that fails to load is not retried and every thread falls back to XMLHelper's
	 * plain transformer. Templates can be shared across threads while each Transformer instance is
	 * not, which is why each thread gets its own transformer.
	 */
	Transformer getIndexingTransformer() throws XMLException{
		if (!indexSourceInitialized){
			synchronized(this){
				if (!indexSourceInitialized){


					try{
						XMLObject adapterStylesheet = new XMLObject(Misc.getResourceStream("index-adapter.xsl"));
						Source indexAdapterStylesheet = adapterStylesheet.getSource(); 
						indexingTemplates = XMLHelper.getTransformerFactory().newTemplates(indexAdapterStylesheet);
					}catch(org.velravel.util.ResourceNotFoundException e){
						logger.warn("ResourceNotFoundException when loading 'index-adapter.xsl'. (skipping it)", e);
					}catch(TransformerConfigurationException e){
						logger.warn("TransformerConfigurationException when loading 'index-adapter.xsl'. (skipping it)", e);
					}finally{
						indexSourceInitialized = true;		
					}
				}
			}
		}

		/*
			Every thread gets its own transformer
		 */
		Long threadId = Thread.currentThread().getId();
		if (!threadMap.containsKey(threadId)){
			Transformer transformer=null;
			try{
				if (indexingTemplates!=null)
					transformer = indexingTemplates.newTransformer();
			}catch(Exception e){
				logger.warn("Error loading 'index-adapter.xsl'. (skipping it)", e);
			}
			if (transformer==null){
				transformer = XMLHelper.getTransformer();
			}

			synchronized(threadMap){
				threadMap.put(threadId, transformer);
			}
		}
		return threadMap.get(threadId);		
	}

	/**
	 * Index (or re-index) a file containing an object xml representation.
	 * @param currentFile
	 */
	public synchronized void indexObject(File currentFile) throws StoreException{
		// Needs an open writer from openIndexWriter. Only a readable file whose name ends in "xml"
		// is indexed; a null, unreadable or differently named file is skipped with only the log
		// lines. A FileNotFoundException is printed, not thrown, while other I/O, index, XML and
		// transform errors become StoreException.
		try{			
			logger.info("Indexing " + (currentFile==null? "N/A" : currentFile) + " started");
			if (currentFile != null && currentFile.canRead() && currentFile.toString().endsWith("xml")){
				// Entries under both the plain and the namespaced path field are deleted before
				// re-adding, matching the two names getPathForDoc reads, so re-indexing a file
				// replaces its document instead of adding a second one.
				try {						

					// delete previous version
					indexWriter.deleteDocuments(new Term("path", currentFile.getAbsolutePath()));
					indexWriter.deleteDocuments(new Term(OML.pathField.toString(), currentFile.getAbsolutePath()));

					Transformer transformer = getIndexingTransformer();
					OML2LucenceHandler indexingHandler = new OML2LucenceHandler(indexWriter);

					// Giving the handler a locator whose system id is the file's URI lets it know
					// which file the events come from.
					LocatorImpl locator = new LocatorImpl();
					locator.setSystemId(currentFile.toURI().toString());
					indexingHandler.setDocumentLocator(locator);

					transformer.transform(XMLObject.map2Source(currentFile, true), XMLObject.map2Result(indexingHandler));
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
				} catch (CorruptIndexException e) {
					throw new StoreException(e);
				} catch (IOException e) {
					throw new StoreException(e);
				} catch (XMLException e) {
					throw new StoreException(e);
				} catch (TransformerException e){
					throw new StoreException(e);
				}
			}
		}finally{
			logger.debug("Done indexing " + currentFile);
		}
	}

	/**
	 * Deletes every index document whose store-id field equals storeId; the data file on disk is
	 * untouched. Needs an open writer, and under Lucene's usual behaviour the deletion is seen by
	 * new readers only once the writer commits or closes.
	 */
	public void removeObject(String storeId) throws StoreException {
		try{
			logger.info("Removing object " + storeId + " from index");
			indexWriter.deleteDocuments(new Term(OML.storeIdField.toString(), storeId));
		}catch(CorruptIndexException e){
			throw new StoreException(e);
		}catch(IOException e){
			throw new StoreException(e);
		}finally{
			logger.debug(storeId + " removed.");
		}
	}

	/**
	 * Forcibly removes write.lock from an existing, non-empty index directory. This discards the
	 * lock regardless of who holds it, so it must only run when no other writer uses this index.
	 */
	public void clearLock() throws StoreException	{
		try	{
			if (indexDir.exists() && indexDir.listFiles().length!=0)	{
				FSDirectory fsdir = FSDirectory.open(indexDir, lockFactory);	
				fsdir.clearLock("write.lock");
			}
		}catch(IOException e){
			throw new StoreException(e);
		}
	}

	/**
	 * The directory argument plays no part; every call returns a new SimpleFSLockFactory.
	 */
	public static LockFactory getLuceneLockFactory(File indexDir) throws IOException {
		return new SimpleFSLockFactory();
	}


	int indexWriterAccessCount = 0;
	/**
	 * Counts how many callers are using the shared writer. Only the call that finds no writer
	 * clears any leftover lock and opens it, and every call, that one included, raises the count
	 * by one, so each call must be matched by closeIndexWriter.
	 */
	public synchronized void openIndexWriter() throws StoreException	{
		
		if (indexWriterAccessCount==0 || indexWriter == null){
			// check the current status first
			if (indexWriterAccessCount!=0 || indexWriter!=null){
				logger.error("============================ WARNING WARNING WARNING WARNING ========================");
				logger.error("========================== Inconsistency in index access count ======================");
				logger.error("============================ WARNING WARNING WARNING WARNING ========================");
				System.err.println("Inconsistency in index access count");				
			}

			logger.info("Opening index for " + collection + " "+indexDir.getAbsolutePath());
			try{
				lockFactory = getLuceneLockFactory(indexDir);
			}catch(Exception e){
				throw new StoreException(e);
			}


			if (indexWriter == null){

				// Make sure the lock is released
				clearLock();

				// The create flag only feeds the log line; the writer config keeps Lucene's
				// default open mode, which creates an index in an empty directory and appends to
				// an existing one.
				boolean create = !indexDir.exists() || indexDir.listFiles().length==0;

				logger.debug("Opening index for writing on "+(create?"new":"existing")+" directory '" + indexDir +"'...");

				try{


			        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_30,
			        		new StandardAnalyzer(Version.LUCENE_30));		       		        
			        indexWriter = new IndexWriter(FSDirectory.open(indexDir, lockFactory), indexWriterConfig);
		     
				}catch(CorruptIndexException e){
					throw new StoreException(e);
				}catch(LockObtainFailedException e){
					throw new StoreException(e);
				}catch(IOException e){
					throw new StoreException(e);
				}
			}
		}

		indexWriterAccessCount++;
	}

	/**
	 * Lowers the count and closes the writer, which commits pending adds and deletes, once the
	 * count reaches zero or below. Example: two opens and one close leave the count at 1 with the
	 * writer still open; the second close commits and releases it. If close throws, the count has
	 * already dropped but the writer reference stays set.
	 */
	public synchronized void closeIndexWriter() throws StoreException{
		indexWriterAccessCount--;
		if (indexWriterAccessCount<=0){
			logger.info("Closing index for writing");
			if (indexWriter != null){
				try {		        
					indexWriter.close();
				} catch (CorruptIndexException e) {
					throw new StoreException(e);
				} catch (IOException e) {
					throw new StoreException(e);
				}
				indexWriter = null;		
			}		
		}else{
			logger.info("Still " + indexWriterAccessCount + " index accessors keeping open");
		}
	}

	/**
	 * Merges the index segments through the shared writer, so it needs an open writer like the
	 * other write methods.
	 */
	public synchronized void optimizeIndex() throws StoreException{
		logger.info("Optimizing index");

		try{
			indexWriter.optimize();
		} catch (CorruptIndexException e) {
			throw new StoreException(e);
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}


	/**
	 * Returns a search in an xml format (within a temporary file) that can
	 * be used for transformations. 
	 * @throws IOException 
	 */
	@Deprecated
	public XMLObject search(Query q, int page, int pageSize, SortField[] sortFields, boolean expand) throws IOException {

		/* 
		 * TODO: Use a FilteringWriter instead of creating a tempfile
		 * 
		 */
		File tempFile = FileManager.getSystemFileManager().newTempFile();
		// Renders the results with complete or expanded details and no context element into a temp
		// file, then loads that file as the returned XMLObject.
		FileWriter writer  =new FileWriter(tempFile);
		search(q, writer, page, pageSize, sortFields, null, expand);	
		writer.close();


		return new XMLObject(tempFile);
	}


	@Deprecated
	public long search(Query q, Writer writer, int page, int pageSize, SortField[] sortFields, Element context, boolean expand) throws IOException{
		
		// Maps the boolean onto the detail levels: true gives EXPANDED and false gives COMPLETE,
		// so SHORT cannot be requested through this overload.
		int details = expand? RESULT_DETAILS_EXPANDED : RESULT_DETAILS_COMPLETE;
		return search(q, writer, page, pageSize, sortFields, context, details);
	}
	

	/**
	 * Runs the query, collects enough top hits to cover the requested page, and hands every
	 * collected hit with page, page size and total to a renderer that writes the XML result.
	 * Returns the total hit count. A missing index directory yields an empty object list and 0
	 * without opening anything.
	 */
	public long search(Query q, Writer writer, int page, int pageSize, SortField[] sortFields, Element context, int details) throws IOException {

		
		logger.info("Searching for: "+ q.toString() + " in "+indexDir);

		if (!indexDir.exists()){
			writer.write("<?xml version='1.0' ?><oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel' />");
			return 0;
		}
			
		IndexReader indexReader = null;
		try{			
			indexReader = IndexReader.open(FSDirectory.open(indexDir), true);
			IndexSearcher searcher = new IndexSearcher(indexReader);
			// With a sort in place, scores are still computed per hit but the maximum score is not
			// tracked.
			searcher.setDefaultFieldSortScoring(true, false);
			searcher.search(q, null, 100);
	
			logger.info("Collecting results");
	
			// search for the given page
			int collectorSize = pageSize * 5;
	
	
			Sort sorting=null;
			Collector c;
			if (sortFields != null && sortFields.length>0){ // check if we have to sort
				sorting = new Sort(sortFields);
				logger.info(" Sorting with "+ sorting.toString());
			}
			
			if (sorting != null){
				// Sorted collection: field values are not filled in, and neither document scores
				// nor the maximum score are tracked, with documents assumed to arrive in order.
				c = TopFieldCollector .create(sorting, collectorSize, false, false, false, true);				
				
			}else{				
				
				c = TopScoreDocCollector .create(collectorSize, true);
			}
			
			searcher.search(q, c);
			
			int totalHits = ((TopDocsCollector)c).getTotalHits();
			logger.debug("Found hits: " + totalHits);
	
			// The first pass collects pageSize*5 hits; only when page*pageSize is larger does a
			// second pass collect (1+page)*pageSize. Example: pageSize 10 and page 7 give 50 < 70,
			// so the search reruns with 80; page 3 needs 30 and keeps the first 50.
			if ( collectorSize < page*pageSize ){
				// need to fetch again with a larger collector
				collectorSize = (1+page)*pageSize;
				
				if (sorting != null){
					c = TopFieldCollector .create(sorting, collectorSize, false, false, false, true);				
					
				}else{				
					c = TopScoreDocCollector .create(collectorSize, true);
				}				
				searcher.search(q,c);
			}
		   
		    ScoreDoc[] hits = ((TopDocsCollector)c).topDocs().scoreDocs;
	
			logger.debug("Collector size : " + collectorSize);
			logger.debug("Hit count : " + hits.length);
	
			OMLRenderer renderer;
						
			// SHORT and any value not listed both render through OMLIndexResultRenderer.
			switch(details){
			case RESULT_DETAILS_COMPLETE:
				renderer = new OMLRawResultRenderer(this, searcher, context, collection, page, pageSize, hits, totalHits);
				break;
			case RESULT_DETAILS_EXPANDED:
				renderer = new OMLExpandedResultRenderer(this, searcher, context, collection, page, pageSize, hits, totalHits);
				break;
			case RESULT_DETAILS_SHORT:
			default:
				renderer = new OMLIndexResultRenderer(this, searcher, context, collection, page, pageSize, hits, totalHits);
				break;				
			}
					
			renderer.render(writer);
	
			// The searcher stays open until rendering ends because the renderers receive it and
			// hit document ids that are read through it.
			searcher.close();
			
			return totalHits;
		}finally{
			if (indexReader != null) 
				try {
					indexReader.close();
				} catch (IOException e) {
					logger.info(e);
				}
		}
		
	}

	/**
	 * Parses the query string ("*" or null matches everything) and searches with it.
	 * @throws IOException
	 * @throws ParseException
	 * @return result size
	 */
	public long search(String queryString, Writer writer, int page, int pageSize, SortField[] sortFields, Element context, boolean expand)
			throws IOException, ParseException {

		Query query;

		// Null or "*" matches every document. Any other string goes through Lucene's QueryParser
		// with "content" as the default field, so terms written as field:value search that field
		// instead, and a malformed string throws ParseException to the caller.
		if (queryString == null || queryString.equals("*")){
			query = new MatchAllDocsQuery();
		}else{

			String field = "content";

			Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
			QueryParser parser = new QueryParser(Version.LUCENE_30, field, analyzer);			
			query = parser.parse(queryString);
		}

		return search(query, writer, page, pageSize, sortFields, context, expand);		
	}


	/**
	 * Looks up by exact store-id term, asking for page 1 of size 1 with expanded rendering; the
	 * first pass collects five hits.
	 */
	public void lookupExpandedObject(String objectId, Writer writer) throws IOException{

		Query q = new TermQuery(new Term(OML.storeIdField.toString(), objectId));

		search(q, writer, 1, 1, null, null, true);

	}


	/**
	 * Loads the expanded representation of an object
	 * @param objectId
	 * @return the document, or null if it could not be written
	 */
	public Document lookupExpandedObject(String objectId) throws IOException, XMLException {


		Document xmlObject = null;
		// The expanded result goes through a temp file in the system temp directory. An
		// IOException while writing or loading it is logged and gives a null return, while an
		// XMLException reaches the caller.
		File tempFile = File.createTempFile("expansion", ".tmp");

		try {

			FileWriter writer  =new FileWriter(tempFile);

			lookupExpandedObject(objectId, writer);
			writer.close();



			xmlObject = new XMLObject(tempFile).getDocument();

		} catch (IOException e) {
			logger.error(e);
		}


		return xmlObject;
	}	
	

	/**
	 * Splits on runs of commas, semicolons and spaces; a leading "-" sorts that field descending,
	 * while "+" or no sign sorts ascending, and every field is compared as a string. Example:
	 * "-date,title" gives date descending then title ascending. Null yields an empty array, which
	 * search treats as no sorting.
	 */
	public static SortField[] parseSortingContraint(String sortConstraints) {
		
		if (sortConstraints == null) return new SortField[0];
		
		String[] fieldConstraints = sortConstraints.split("[,; ]+");
		SortField[] sortFields = new SortField[fieldConstraints.length];
		
		Pattern pat = Pattern.compile("([+-]?)([^ ]+)");
				
		for (int i=0; i < fieldConstraints.length;i++){
			Matcher matches = pat.matcher(fieldConstraints[i]);
			if (matches.find()){
				String sign = matches.group(1);
				String field = matches.group(2);				
				boolean reverse = "-".equals(sign); 
				sortFields[i] = new SortField(field, SortField.STRING, reverse);
			}
		}
				
		return sortFields;
	}

	/**
	 * Resolves the object's file through the index, throwing StoreException when it is unknown or
	 * gone, and prefers an explicit thumbnail attribute. Without one, the value is calculated,
	 * which may store a new resource as a side effect.
	 */
	public String getThumbnailResourceForObject(String givenStoreId) throws StoreException{
		try {
			File objectFile = lookupObjectFile(givenStoreId);
			if (objectFile == null || !objectFile.exists()){
				throw new StoreException("Unknown resource " + givenStoreId);
			}
			
			XMLObject objectDoc = new XMLObject(objectFile);			

			Document doc = objectDoc.getDocument();

			Element object = doc.getDocumentElement();

			String thumbnailId = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "thumbnail");
			

			if (thumbnailId == null || "".equals(thumbnailId)){
				URI categoryURI = OMLTools.determineCategoryURI(object);

				thumbnailId = calcThumbnailResourceForObject(categoryURI, object);
			}
			return thumbnailId;
		} catch (XMLException e) {
			throw new StoreException(e);
		}
		
	}

	/**
	 * Tries, in order, the category's thumbnail finder, the ref of the first oml:resource child,
	 * then an image file to store as a new resource. DOM getAttributeNS returns an empty string
	 * for a missing ref, so once a resource child exists the image steps are skipped even if its
	 * ref is empty.
	 */
	@Deprecated
	String calcThumbnailResourceForObject(URI categoryURI, Element object) throws StoreException {
		String thumbnailId = null;


		try {
			if (thumbnailFinders!=null && thumbnailFinders.containsKey(categoryURI)){
				thumbnailId = thumbnailFinders.get(categoryURI).lookupThumbnailResource(object);
			}


			if (thumbnailId == null){
				NodeList imgList = XMLHelper.xpathLookupNodes(NamespaceHelper.getNamespaceContext(), object, "oml:resource");
				if (imgList.getLength()>0){					
					Element resourceEl = (Element)imgList.item(0);
					thumbnailId = resourceEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "ref");
				}				
			}	

			// Image sources are tried in order: a Gravatar lookup by the dc email attribute, a
			// Gravatar lookup by the email attribute of the people category, then a file named by
			// the image attribute. Each step runs only while no image has been found.
			if (thumbnailId == null){
				File sourceImage = null;
				if (sourceImage == null && object.hasAttributeNS("http://purl.org/dc/terms", "email")){					
					String email = object.getAttributeNS("http://purl.org/dc/terms", "email");
					sourceImage = Gravatar.getGravatar(email);
				}
				
				if (sourceImage == null && 	"http://velravel.org/ns/Categories/people".equals(categoryURI.toString())){
					String email = object.getAttributeNS("http://velravel.org/ns/Categories/people", "email");
					sourceImage = Gravatar.getGravatar(email);
				}
					
				if (sourceImage == null && 		
						object.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "image")){
					// the image is one of the collection's own files, named from its folder
					Path collectionDir = conf.getCollectionDataDirectory(collection).toPath().toAbsolutePath().normalize();
					Path image = collectionDir.resolve(object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "image")).normalize();
					if (image.startsWith(collectionDir))
						sourceImage = image.toFile();
					else
						logger.warn("Image " + image + " is not in collection " + collection + ": skipped");
				}
				
				// The found image becomes a new resource under a fresh random id, named after the
				// source file, and that id is returned as the thumbnail.
				if (sourceImage != null){
					Document metaData = createMetaDataDocument(sourceImage.getName());

					thumbnailId = storeResource(metaData, new FileInputStream(sourceImage));

				}
			}

		} catch (XPathExpressionException e) {
			throw new StoreException(e);
		} catch (XMLException e) {
			throw new StoreException(e);
		} catch (FileNotFoundException e) {
			throw new StoreException(e);			
		}

		return thumbnailId;
	}

	/**
	 * Stores without reset, so an existing resource directory of the same id would be added to
	 * rather than replaced.
	 */
	private String storeResource(Document metaData, FileInputStream fileInputStream)	throws StoreException {
		
		return storeResource(metaData, fileInputStream, false);
	}


	/**
	 * Extract the content of the given inputStream and record it
	 * as a new resource. An associate metadata xml document should
	 * live alongside the resource
	 *  
	 * The method will compute md5 sum and store the resource id within the metadata
	 *  
	 * @return the new resource id
	 * @throws StoreException
	 */
	public String storeResource(Document metaData, InputStream is, boolean reset) throws StoreException{
		// Each call creates a new random resource id, so storing the same content twice gives two
		// separate resources.
		String resid = Misc.uuid();
		return storeResource(resid, metaData, is, reset);
	}
	
	/**
	 * The method will compute md5 sum and store the resource id within the metadata
	 * 
	 * @return the resource id
	 * @throws StoreException 
	 */
	public String storeResource(String resid, Document metaData, InputStream is, boolean reset) throws StoreException{
		// Copies the whole stream into a temp file under /tmp/store while digesting it, then
		// stores from that file and deletes it. The caller's stream is read to the end and closed
		// here. Any I/O failure or a missing MD5 implementation is logged and rethrown as
		// StoreException.
		File tempFile;
		try {
			File tempDir = new File("/tmp/store");
			tempDir.mkdirs();
			tempFile = File.createTempFile("resource-", ".tmp", tempDir);
			MessageDigest md = MessageDigest.getInstance("MD5");
					
			DigestInputStream dis = new DigestInputStream(is, md);
			OutputStream os = new FileOutputStream(tempFile);	
			
			logger.debug("Temporarily wrote resource to file: "+tempFile.getAbsolutePath());
			
			IOUtils.copy(dis, os);
			is.close();
			os.close();
			
			// DigestInputStream updates the digest as bytes are read, so the sum is only complete
			// after the copy above has finished. The hex sum is added to the metadata before the
			// file-based overload serialises it.
			metaData.getDocumentElement().setAttributeNS("http://velravel.org/ns/201103/media/", "media:md5", Misc.digest2String(md.digest()));
			
			storeResource(resid, metaData, tempFile, reset);
			FileUtils.deleteQuietly(tempFile);
						
		} catch (IOException e) {
			logger.error(e);
			throw new StoreException(e);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e);
			throw new StoreException(e);
		}
		
		return resid;
	}
	


	/**
	 * Passes a null resource type, so the type is taken from the major part of the guessed MIME
	 * type.
	 */
	public void storeResource(String resid, Document metaData, File sourceFile, boolean reset) throws StoreException{
		storeResource(resid, metaData, sourceFile, null, reset);						
	}		

	/**
	 * The method will NOT compute md5 sum
	 * 
	 * @throws StoreException
	 */
	public void storeResource(String resid, Document metaData, File sourceFile, String givenResourceType, boolean reset) throws StoreException{

		// Writes the id, MIME type and media type onto the metadata root, profiles the file,
		// copies it into the resource directory under its original filename and writes the
		// metadata beside it as meta.xml. The MD5 sum is not computed here; only the stream
		// overload adds it.
		try {					
			Element metaRoot = metaData.getDocumentElement();

			String origFilename = metaRoot.getAttributeNS("http://velravel.org/ns/201103/media/", "originalFilename");

			
			String mimeType = FileManager.guessMimeType(sourceFile, origFilename);
			// Without a given type, the part of the MIME type before the slash is used:
			// "image/png" gives "image".
			String resourceType = givenResourceType != null? 
					givenResourceType :
					mimeType.substring(0, mimeType.indexOf('/'));
			
							
			metaRoot.setAttributeNS("http://velravel.org/ns/201103/media/", "media:id", resid);
			metaRoot.setAttributeNS("http://velravel.org/ns/201103/media/", "media:mimeType", mimeType);
			metaRoot.setAttributeNS("http://velravel.org/ns/201103/media/", "media:mediaType", resourceType);
			
			// Must run after mediaType is set, because updateMetaDataProfile reads that attribute
			// to pick a profiler.
			updateMetaDataProfile(metaRoot, sourceFile);			
			
			File resourceDir = conf.getResourcePath(collection, resid);
			// reset removes the whole resource directory, including cached renditions from
			// prepareResource and the old meta.xml. Without reset, same-named files are
			// overwritten and any other files already there remain.
			if (resourceDir.exists() && reset){
				logger.info("Replacing existing resource " + resid);				
				FileUtils.deleteDirectory(resourceDir);			
			}
			resourceDir.mkdirs();
			
			File resourceFile = new File(resourceDir, origFilename);
			FileUtils.copyFile(sourceFile, resourceFile);				
			
			File metaFile = new File(resourceDir, "meta.xml");
			
			XMLHelper.serialize(metaData, metaFile);					

		} catch (XMLException e) {
			logger.error(e);
			throw new StoreException(e);
		} catch (IOException e) {
			logger.error(e);
			throw new StoreException(e);
		}
	}
	
	/**
	 * Picks a Profiler by the metadata's mediaType and writes each property it reports as a
	 * prefixed attribute on the root. A profiling failure is only logged. The metadataVersion
	 * stamp is written in every case, even with no profiler or a failed one, which
	 * lookupResourceInfo relies on to avoid profiling again.
	 */
	private void updateMetaDataProfile(final Element metaRoot, File sourceFile){
		String resourceType = metaRoot.getAttributeNS("http://velravel.org/ns/201103/media/", "mediaType");
		Profiler resourceProfiler = Profiler.getProfiler(resourceType);
		if (resourceProfiler!=null){
			try{
				resourceProfiler.extractProfile(sourceFile, new ProfileListener(){
					@Override
					public void setProperty(String namespace,String preferredPrefix, String attribute,
						String value) {
						metaRoot.setAttributeNS(namespace, preferredPrefix+":"+attribute, value);											}

					}
				);				    
			}catch(ProfilingException e){
				logger.warn(e);
			}
		}
		
		metaRoot.setAttributeNS("http://velravel.org/ns/201103/media/", "media:metadataVersion", "2012.08.31");
	}


	/**
	 * Wraps the expected meta.xml path without checking that it exists.
	 */
	public XMLObject lookupResourceMetaData(final String resourceId){
		
		File resourceDir = conf.getResourcePath(collection, resourceId);
		File metaDataFile = new File(resourceDir, "meta.xml");		
		
		return new XMLObject(metaDataFile);		
	}


	/**
	 * Resolves the file of the resource through the link found
	 * in its informational document
	 * @param resourceId
	 * @throws StoreException 
	 */
	public File lookupResource(String resourceId) throws StoreException {
		
		// lookupResourceInfo sets xlink:href to the original file's URI, so this returns <resource
		// dir>/<original filename>.
		Document meta = lookupResourceInfo(resourceId);
		
		String href = meta.getDocumentElement().getAttributeNS("http://www.w3.org/1999/xlink", "href");
		URI hrefUri = NamespaceHelper.toURI(href);
		return new File(hrefUri);
	}
	
	/**
	 * Loads meta.xml, throwing StoreException when it is missing. Metadata with no version, or one
	 * that sorts below the current stamp, is profiled again and saved; the string comparison works
	 * because the stamps have a fixed-width year.month.day form, and a missing attribute reads as
	 * empty, which sorts first. The xlink:href is added after saving, so it appears only in the
	 * returned document and never in the file.
	 */
	public Document lookupResourceInfo(final String resourceId) throws StoreException{
		
		try {
									
			File resourceDir = conf.getResourcePath(collection, resourceId);
			File metaDataFile = new File(resourceDir, "meta.xml");
						
			if (!metaDataFile.exists()){				
				throw new UnkownResourceException(resourceId);				
			}											
			Document doc = XMLObject.wrapObject(metaDataFile).getDocument();
			
			Element metaRoot = doc.getDocumentElement();
			
			String origFilename = metaRoot.getAttributeNS("http://velravel.org/ns/201103/media/", "originalFilename");
			File origFile = new File(resourceDir, origFilename);				
			
			String metaDataVersion = metaRoot.getAttributeNS("http://velravel.org/ns/201103/media/", "metadataVersion");
			if (metaDataVersion == null || metaDataVersion.compareTo("2012.08.31")<0){
				// update metadata
				updateMetaDataProfile(metaRoot, origFile);
				XMLHelper.serialize(doc, metaDataFile);
			}
			
			String origURI = origFile.toURI().toString();											
			metaRoot.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", origURI);
			
			return doc;
										
		} catch (XMLException e) {
			throw new StoreException(e);
		} catch (UnkownResourceException e) {
			throw new StoreException(e);			
		}
		
		
	}

		
	/**
	 * Returns a rendition file named <spec part>.<extension for wantedFormat> in the resource
	 * directory, converting only when that file is not there yet, so later requests reuse it. A
	 * named size is passed to the converter as is; otherwise width and height are parsed as
	 * integers. Example: "200x100" gives the file 200x100.<ext>.
	 */
	public File prepareResource(String resourceId, String renderingSpec, String wantedFormat) throws StoreException{

		try {			
			File resourceDir = conf.getResourcePath(collection, resourceId);
			
			Properties specs = parseRenderSpecs(renderingSpec);
			String specPart = calcSpecPart(specs);
			String targetFilename = specPart+"." + FileManager.mimeType2ext(wantedFormat);
		
			File targetFile = new File(resourceDir, targetFilename);
			if (!targetFile.exists()){
				
				File origFile = lookupResource(resourceId);
				
				String namedSize = specs.getProperty("size");
				if (namedSize != null){
					imageConverter.convertImage(origFile, targetFile, namedSize);
				}else{
					String width = specs.getProperty("width");
					String height = specs.getProperty("height");
					Dimension wantedDimension = new Dimension(Integer.parseInt(width), Integer.parseInt(height));					
					imageConverter.convertImage(origFile, targetFile, wantedDimension);				
				}
			}			
			return targetFile;
		} catch (UnsupportedFormatException e) {
			throw new StoreException(e);
		} catch (MagickException e) {
			throw new StoreException(e);
		}
					
	}


	/**
	 * Picks the rendition name: a non-empty named size, else "WxH" when width and height are the
	 * only two properties, else an md5 of all the properties. Example: "width=100;height=50;q=80"
	 * has three entries and so is named by its hash.
	 */
	private String calcSpecPart(Properties specs) {		
		String width = specs.getProperty("width");
		String height = specs.getProperty("height");
		String namedSize = specs.getProperty("size");
		if (namedSize != null && !namedSize.equals("")) return namedSize;
		else if (width != null && height != null && specs.size()==2) return width+"x"+height;
		else return Misc.md5(specs);
	}


	/**
	 * Request a URI for the resource located in a format
	 * defined by the given attributes
	 * 
	 * @param resourceId
	 * @param wantedSize
	 * @param wantedFormat
	 * @return A URI for the required resource. Null if it fails
	 */
	public String getResourceLocation(String resourceId, String wantedSize,
			String wantedFormat) {
		// Any StoreException is logged and turned into a null return; on success the file URI is
		// returned in its ASCII form.
		try {
			File targetFile = prepareResource(resourceId, wantedSize, wantedFormat);
			return targetFile.toURI().toASCIIString();
		} catch (StoreException e) {
			logger.warn("Error loading resource '" + resourceId + "'");
		}
		return null;
	}
	
	/**
	 * Request an InputStream for the resource located in a format
	 * defined by the given attributes
	 * 
	 * @param resourceId
	 * @param wantedSize
	 * @param wantedFormat
	 * @return An inputstream with the requested images
	 * @throws StoreException 
	 */
	public InputStream loadResource(String resourceId, String wantedSize,
			String wantedFormat) throws StoreException {
		// The caller owns the returned stream and must close it.
		try {
			File targetFile = prepareResource(resourceId, wantedSize, wantedFormat);
			return new FileInputStream(targetFile);
		} catch (FileNotFoundException e) {
			throw new StoreException(e);
		}
	}


	/**
	 * Used with matches(), so the whole spec must be digits, "x", digits, or exactly one of the
	 * three size names.
	 */
	private static Pattern imageSizePattern = Pattern.compile("([0-9]+)x([0-9]+)");// TODO : alow aspect ration info, eg. 100x100@4:3
	private static Pattern imageNameSizePattern = Pattern.compile("large|medium|small");
	
	// Match a single render spce within a semi colum list: "width = 100"
	private static Pattern specPattern = Pattern.compile("[ ]*([A-Za-z]*)[ ]*=[ ]*([A-Za-z0-9]*)[ ]*");
	
	/* Syntax:
	 * 
	 * large | medium | small | <width>x<height> | <name>=<value>[;<name>=<value>...]
	 */
    private static Properties parseRenderSpecs(String renderingSpec) {
    	// Specs containing "=" are split on ";" and each part must wholly match name=value, with a
    	// letters-only name and a letters-and-digits value; other parts are dropped silently.
    	// Example: "width = 100; height=50" gives width 100 and height 50, but "q=1.5" is dropped.
    	// Any other input is a WxH size or a named size, and anything else yields empty
    	// properties.
    	Properties props = new Properties();
    	
		if (renderingSpec.contains("=")){
			String[] parts = renderingSpec.split(";");	
			for(String p : parts){
				
				Matcher m = specPattern.matcher(p);
				if (m.matches()){
					props.setProperty(m.group(1), m.group(2));
				}				
			}
		}else{
			Matcher m = imageSizePattern.matcher(renderingSpec);										
			if (m.matches()){
				// Parsing to int normalises the numbers, so "0100x050" becomes width 100 and
				// height 50; digit runs too large for an int throw NumberFormatException.
				int w = Integer.parseInt(m.group(1));
				int h = Integer.parseInt(m.group(2));
				
				props.setProperty("width", ""+w);
				props.setProperty("height", ""+h);
			}else{
				m = imageNameSizePattern.matcher(renderingSpec);
				if (m.matches()){
					props.setProperty("size", m.group());
				}
			}
		}
						
		return props;
	}

	/**
	 * Builds an empty media:metadata root, adding originalFilename only when a name is given;
	 * storeResource later reads that attribute to name the copied file.
	 */
	public Document createMetaDataDocument(String filename) throws XMLException{
						
        Document metaData = XMLHelper.parse("<?xml version='1.0' ?><media:metadata xmlns:media='http://velravel.org/ns/201103/media/' />");

        Element metaRoot = metaData.getDocumentElement();

        if (filename!=null)
            metaRoot.setAttributeNS("http://velravel.org/ns/201103/media/", "media:originalFilename", filename);
		
		return metaData;
	}

    protected File getObjectPath(String collection, URI category, String objectId,
			String datasource) {
		return conf.getObjectPath(collection, category, objectId, datasource);
	}
	
	/**
	 * Returns the stored fields of the object with this store id, an empty map when nothing
	 * matches, or null when the index cannot be opened or searched.
	 */
	public Map<UnambiguousTerm, String> lookupObjectFields(final String objId){
		IndexReader indexReader=null;
		IndexSearcher indexSearcher=null;		
		
		Map<UnambiguousTerm, String> fields = null;
		
		try{		
			indexReader = getIndexReader();
			indexSearcher = new IndexSearcher(indexReader);
			fields = extractObjectFields(indexSearcher, objId);			
		}catch(IOException e){
			fields = null;
		}finally{
			if (indexSearcher!=null)
				try {
					indexSearcher.close();
				} catch (IOException e) {
					logger.info(e);
				}
			if (indexReader!=null)
				try {
					indexReader.close();
				} catch (IOException e) {
					logger.info(e);
				}
		}			
		return fields;
	}
	
	/**
	 * Each call opens a new read-only reader that the caller must close.
	 */
	public IndexReader getIndexReader() throws CorruptIndexException, IOException{
		
		return IndexReader.open(FSDirectory.open(indexDir), true);
	}

	/**
	 * A searcher built on a reader does not close that reader on its own close, so the caller must
	 * also close searcher.getIndexReader().
	 */
	public IndexSearcher getSearcher() throws CorruptIndexException, IOException{
		IndexReader indexReader = IndexReader.open(FSDirectory.open(indexDir), true);
		return new IndexSearcher(indexReader);
	}
	
	/**
	 * Matches the store id through a terms filter over all documents and reads only the first hit.
	 * Unstored fields are skipped, and names that UnambiguousTerm rejects are logged and skipped.
	 * When a field name repeats, the map keeps the value seen last.
	 */
	public Map<UnambiguousTerm, String> extractObjectFields(IndexSearcher searcher, final String objId) throws CorruptIndexException, IOException{
		Map<UnambiguousTerm, String> fields = new HashMap<UnambiguousTerm, String>();
		ScoreDoc[] hits;
		logger.debug("Loading object fields: " + objId + " in " + indexDir);
		
		TermsFilter f = new TermsFilter();
		f.addTerm(new Term(OML.storeIdField.toString(), objId));			
		Query q = new FilteredQuery(new MatchAllDocsQuery(), f);
		
		searcher.search(q, null, 1);
		
		// check whether we got anything
		TopDocsCollector<?> collector = TopScoreDocCollector.create(1, true);
		searcher.search(q, collector);
		int totalHits = collector.getTotalHits();
		logger.debug("Found objects: " +totalHits);
		hits = collector.topDocs().scoreDocs;

		logger.debug("Hit count : " + hits.length);
		if (hits.length>0){
			// Just get the first document (there should be only one object per index
			org.apache.lucene.document.Document doc = searcher.doc(hits[0].doc);
			
			List<Fieldable> luceneFields = doc.getFields();
			for(Fieldable field : luceneFields){
				try{
					if (field.isStored()){
						UnambiguousTerm attrName = new UnambiguousTerm(field.name());
						String value = field.stringValue();
						fields.put(attrName, value);						
					}else{
						logger.debug("Skipping unstored field " + field.name());						
					}
					

				}catch(InvalidTermNotation e){
					logger.warn(e);
				}
			}
		}
		
		return fields;
		
	}

	@Deprecated
	public static void configure(Configuration configuration) throws StoreException {
	}

	/**
	 * Stack frame 2 is the method that called this one, since frames 0 and 1 are getStackTrace and
	 * this method.
	 */
	@Deprecated
	public static StoreCollectionBackend getCollectionStore(String collection) throws StoreException {
		logger.warn("In " + Thread.currentThread().getStackTrace()[2] + ", StoreCollectionBackend should be obtained via factory rather than throw the static method" );
		return StoreBackendFactory.getFactory().getCollectionStore(collection);
	}

	/**
	 * Creates the resource directory and an empty meta.xml. Returns true only when this call
	 * created the file; an existing meta.xml or a failed touch gives false.
	 */
	public boolean createResource(String resourceId) throws StoreException {

		File resourceDir = conf.getResourcePath(collection, resourceId);
		resourceDir.mkdirs();
		File metaDataFile = new File(resourceDir, "meta.xml");
		boolean mine = false;
		if (!metaDataFile.exists()){
			try {
				FileUtils.touch(metaDataFile);
				mine = true;
			} catch (IOException e) {
				// something went wrong
				logger.error(e);
				if (mine){
					metaDataFile.delete();
					mine=false;
				}
			}
		}

		return mine;
	}

	/**
	 * The category plays no part: every call fetches the same fixed image into a new temp file
	 * through the FileManager, returning null when the fetch fails.
	 */
	public File getDefaultThumbnail(URI category) {
		
		FileManager fileManager = FileManager.getSystemFileManager(); 
		File tempFile = null;
		try {
			tempFile = fileManager.newTempFile(new URL("http://static.example/media/default-person-64x64.gif"));
		} catch (MalformedURLException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
		
		return tempFile;
	}

	public InputStream loadResource(String resourceId, Properties spec) {
		return null;
	}

	/**
	 * Balances its own open and close around optimize, so it also works when no writer is open;
	 * optimize errors are logged, not thrown, and the close still runs.
	 */
	public void fixIndex() throws StoreException{
		this.openIndexWriter();
        try {
			indexWriter.optimize();
		} catch (CorruptIndexException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
		this.closeIndexWriter();
	}


	public String getCollection(){
		return collection;
	}
	
	/**
	 * Detail levels chosen in search's switch; any value other than 1 or 2 renders the short form.
	 */
	public static final int RESULT_DETAILS_EXPANDED = 2;
	public static final int RESULT_DETAILS_COMPLETE = 1;
	public static final int RESULT_DETAILS_SHORT = 0;
}
