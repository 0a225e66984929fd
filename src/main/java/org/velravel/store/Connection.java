/*
 * Store contract that saves an item with its metadata, returning an id, and finds each by id.
 */
package org.velravel.store;

import java.io.File;

/**
 * Store instance representation.
 * 
 **/
public interface Connection {
	
	String storeItem(File itemFd, File metaDataFd) throws StoreException;

	File getItemFile(String id);

	File getItemMetaData(String itemID);

}
