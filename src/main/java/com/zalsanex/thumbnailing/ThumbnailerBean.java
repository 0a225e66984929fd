/*
 * A Camel processor for XML bodies holding namespaced "object" elements, run in two steps.
 * addThumbnailAttr gives each object lacking a thumbnail attribute a fresh uuid. process then, for
 * each object that has one, picks the first compatible generator and creates a store resource
 * under that id in the collection named by the "collection" header. It has the generator write
 * into a temp file and stores that file with its metadata. The store factory, generator list and
 * file manager come through setters and must be set before process runs.
 */
package com.zalsanex.thumbnailing;

import java.io.File;
import java.util.List;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.util.FileManager;
import org.velravel.util.Misc;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ThumbnailerBean implements Processor {

    protected static Logger logger = Logger.getLogger(ThumbnailerBean.class); 
    
    StoreBackendFactory factory;

    List<ThumbnailGenerator> generators;

    FileManager fileManager;
    
    public void setStoreFactory(StoreBackendFactory factory) {
        this.factory = factory;
    }

    public void setGenerators(List<ThumbnailGenerator> generators) {
		this.generators = generators;
	}

    public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	/**
	 * Returns the re-serialized document. Objects that already carry a thumbnail id keep it, so
	 * calling this again does not change ids.
	 */
	public String addThumbnailAttr(@Body String body) throws XMLException {
        Document doc = new XMLObject(body).getDocument();
        NodeList nl = doc.getElementsByTagNameNS("http://velravel.org/ns/200905/VelraVel", "object");
        for (int i=0;i<nl.getLength();i++) {
            Element object = (Element)nl.item(i);
            if (!object.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "thumbnail")) {
            	String resourceId = Misc.uuid();
            	// The qualified name "oml:thumbnail" has the local name "thumbnail", so the
            	// hasAttributeNS checks here and in process match it.
            	object.setAttributeNS("http://velravel.org/ns/200905/VelraVel", "oml:thumbnail", resourceId); 
            }
            else
                logger.warn("Object "+ object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id") +
                " already had a thumbnail");
        }
        return XMLHelper.serialize(doc);
    }

	/**
	 * Will iterate over objects stored in body, and produce a thumbnail when missing
	 */
	public void process(Exchange exchange) {
	    Message in = exchange.getIn();
	    String body = in.getBody(String.class);
	    try {
	        String collection = (String) in.getHeader("collection");
	        // One store per call, chosen by the header; a failure here or in parsing the body
	        // skips every object and is logged by the outer catch.
	        StoreCollectionBackend store = factory.getCollectionStore(collection);
	        Document doc = new XMLObject(body).getDocument();
	        NodeList nl = doc.getElementsByTagNameNS("http://velravel.org/ns/200905/VelraVel", "object");
	        for (int i=0;i<nl.getLength();i++) {
	            Element object = (Element)nl.item(i);	            
	            // one object's failure leaves the others their thumbnails
	            try {
		            if (object.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "thumbnail")) {
			            ThumbnailGenerator myGenerator = lookupGenerator(object);
			            if (myGenerator != null) {
				            String resourceId = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "thumbnail");
				            // A false result skips the object, so rerunning the same body does not
				            // regenerate thumbnails whose resources already exist.
				            if (store.createResource(resourceId)) {
					            // The generator writes into this file; its returned name, such as
					            // "0.jpg", names the stored metadata instead of the temp file's
					            // name.
					            File tempThumbnail = fileManager.newTimeStampedTempFile("thumbnail", ".png");
					            String filename = myGenerator.generateThumbnail(collection, object, tempThumbnail);
					            Document metaDataDoc = store.createMetaDataDocument(filename);
					            store.storeResource(resourceId, metaDataDoc, tempThumbnail, false); 
				            }
				            else
				                logger.warn("Failed to create resource "+ resourceId +
				                        " (most likely it already existed)");
			            }
			            else
			                logger.warn("No thumbnail generator found for object "+ 
			                			object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id"));
		            }
		            else
		                logger.warn("Object "+ object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id")+
		                		" did not have an associated thumbnail resource : skipping"); 
	            }
	            catch (Exception e) {
	                logger.error("Failed to make the thumbnail of object "+
	                		object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id"), e);
	            }
	        }
	    }
	    catch (Exception e) {
	    	logger.error(e);
	    }
	    // Runs even after errors: the output message copies the input body and headers unchanged,
	    // so the route always continues.
	    Message out = exchange.getOut();
	    out.copyFrom(in);
	}

    /**
     * Returns a thumbnail generator that's compatible with the object that is passed in
     * @param object the object needing a thumbnail
     * @return the first compatible generator, or null if there is none
     */
	private ThumbnailGenerator lookupGenerator(Element object) {
		ThumbnailGenerator generator = null;		
		// List order decides priority: the first candidate whose check returns true wins. A
		// candidate whose check throws is logged and skipped, and an empty list or no match yields
		// null.
		for (ThumbnailGenerator candidate : generators) {
			try {
				if (!candidate.compatibleFor(object)) continue;
				generator = candidate;
				break; // this generator will do
			}
			catch (Exception e) {
				// problem with compatibility check
				logger.warn(e);
			}
		}
		return generator;
	}

}
