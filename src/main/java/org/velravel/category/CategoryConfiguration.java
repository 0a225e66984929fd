/*
 * Maps each namespaced field term to the Lucene index mode, store flag and sort type it should
 * get, reading categories.xml from the classpath once at class load. Each lookup checks a static
 * cache keyed by the term's string form and, on a miss, calls loadProcessingInfo, which fills all
 * three caches for that term at once. Core-namespace terms use defaults, except name and
 * datasource-name, which are analyzed with norms. Other terms take overrides from the element
 * named after the term under the category whose namespace matches. Category URLs are also resolved
 * to their local id.
 */
package org.velravel.category;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.SortField;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.util.Misc;
import org.velravel.util.ResourceNotFoundException;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CategoryConfiguration {
	static Logger logger = Logger.getLogger(CategoryConfiguration.class);
	
	Document catDeclDoc;
	// read by indexing threads while loadProcessingInfo fills them
	static Map<String, Field.Index> indexTypeCache = Collections.synchronizedMap(new HashMap<String, Field.Index>());
	static Map<String, Field.Store> fieldStoreCache = Collections.synchronizedMap(new HashMap<String, Field.Store>());
	static HashMap<String, String> catLocalIdCache = new HashMap<String, String>();
	static Map<String, Integer> sortTypeCache = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Loaded during class initialization; if the resource is missing, getResource throws and the
	 * class fails to initialize.
	 */
	static XMLObject configXML = new XMLObject(CategoryConfiguration.getResource() );
	
	/**
	 * Return the lucene Store type of a specific Field
	 * @param attribute for which the store type is asked
	 * @return store type
	 */
	public static Field.Store lookupStoreType(UnambiguousTerm attribute){
		// The check runs outside the lock, so two threads that miss at the same time both call
		// loadProcessingInfo, which computes and stores the same entries again.
		if(!fieldStoreCache.containsKey(attribute.toString())){
			loadProcessingInfo(attribute);
		}
		return fieldStoreCache.get(attribute.toString());
	}
	
	private static InputStream getResource() {
		try {
			return Misc.getResourceStream("categories.xml");
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	public static Field.Index lookupIndexType(UnambiguousTerm attribute) {
		
		String fullAttrName = attribute.toString();
		
		if(!indexTypeCache.containsKey(fullAttrName)){
			loadProcessingInfo(attribute);
		}
		
		return indexTypeCache.get(fullAttrName);
		
	}
	
	/**
	 * Lookup Category Local Identifier from the namespace from a category document
	 * @param category a URL that identifies the Category
	 * @return local identifier of the category
	 */
	public static synchronized String lookupCategoryLocalId(URL category){
		
		String cat = category.toString();
		
		// This cache is guarded by the method's lock, so catLocalIdCache needs no synchronized
		// wrapper.
		if(!catLocalIdCache.containsKey(cat)){
			catLocalIdCache.put(cat, configXML.findValue(NamespaceHelper.getNamespaceContext(), "/categories/category[@namespace='"+cat+"']"+"/@id"));
		}
		
		return catLocalIdCache.get(cat);
	}

	private static synchronized void loadProcessingInfo(UnambiguousTerm attribute) {
		
		String fullAttrName = attribute.toString();
		
		//defaults properties
		boolean wantIndex = true;
		boolean wantAnalyzed = false;
		boolean wantNorms = false;
		boolean wantStore = true;
		Integer sortType = SortField.STRING;
		
		if("http://velravel.org/ns/200905/VelraVel".equals(attribute.getNamespace().toString())) {
			//core fields that are analyzed
			if("name".equals(attribute.getTerm())){
				wantAnalyzed = true;
				wantNorms = true;
			}
			else if("datasource-name".equals(attribute.getTerm())){
				wantAnalyzed = true;
				wantNorms = true;
			}
		}
		else {
			Element fieldDef = null;
			try {
				// Only the first matching element is used; an XPath error is logged and the term
				// keeps its defaults.
				NodeList nl = configXML.search(NamespaceHelper.getNamespaceContext(), "/categories/category[@namespace='"+attribute.getNamespace()+"']/"+attribute.getTerm());
				if(nl.getLength()>0){
					fieldDef = (Element) nl.item(0);
				}
			} catch (XMLException e) {
				logger.error(e);
			}

			if(fieldDef!=null){
				
				//set properties defined in categories.xml
				if(fieldDef.hasAttribute("store")){
					// Each attribute only counts when it equals its own name: store="no", or any
					// other value, turns storing off.
					wantStore = "store".equals(fieldDef.getAttribute("store"));
				}
				
				if(fieldDef.hasAttribute("index")){
					wantIndex = "index".equals(fieldDef.getAttribute("index"));
				}
	
				if(fieldDef.hasAttribute("analyze")){
					wantAnalyzed = "analyze".equals(fieldDef.getAttribute("analyze"));
				}
				
				if(fieldDef.hasAttribute("norms")){
					wantNorms = "norms".equals(fieldDef.getAttribute("norms"));
				}
			
				if(fieldDef.hasAttribute("sort-type")){
					String sortTypeStr = fieldDef.getAttribute("sort-type");
					// An unknown sort-type name gives null here; lookupSortType then falls back to
					// string sorting.
					sortType = sortTypeMap.get(sortTypeStr);
				}
				
			}
		}
		
		//create index info from given boolean sources
		
		Field.Index index = Field.Index.ANALYZED;
		
		// Example: a field with analyze="analyze" and no other attributes is indexed and analyzed
		// without norms, so it gets ANALYZED_NO_NORMS, is stored and sorts as a string. index="no"
		// gives NO whatever the other attributes say.
		if(wantIndex){
			if(wantAnalyzed){
				index = wantNorms ? Field.Index.ANALYZED : Field.Index.ANALYZED_NO_NORMS;
			}
			else{
				index = wantNorms ? Field.Index.NOT_ANALYZED : Field.Index.NOT_ANALYZED_NO_NORMS;
			}
			
		}
		else{
			index = Field.Index.NO;
		}
		
		indexTypeCache.put(fullAttrName, index);
		
		Field.Store store = wantStore ? Field.Store.YES : Field.Store.NO; 
		fieldStoreCache.put(fullAttrName, store);
		
		sortTypeCache.put(fullAttrName, sortType);
		
	}
	
	/**
	 * Names allowed in the sort-type attribute. This map is initialized after configXML but is
	 * only read when a field is loaded.
	 */
	private static final HashMap<String, Integer> sortTypeMap = new HashMap<String, Integer>()
	{ 
		{
		  put("byte", SortField.BYTE);
		  put("double", SortField.DOUBLE);
		  put("float", SortField.FLOAT);
		  put("int", SortField.INT);
		  put("long", SortField.LONG);
		  put("short", SortField.SHORT);
		  put("string", SortField.STRING);
		}
	};
	
	/**
	 * Return the lucene Sort Value of a specific Field
	 * @param attribute for which the sort value is asked
	 * @return sort value
	 */
	public static int lookupSortType(UnambiguousTerm attribute){
		String fullAttrName = attribute.toString();
		
		if(!sortTypeCache.containsKey(fullAttrName)){
			loadProcessingInfo(attribute);
		}
		
		Integer sortType = sortTypeCache.get(fullAttrName);
		
		return sortType != null ? sortType : SortField.STRING;
	}
	
}
