/*
 * Hands out one StoreCollectionBackend per collection name, built on first request from one
 * Configuration and cached in storeMap. The constructor publishes the object as the static
 * instance that getFactory returns, and a second live construction throws. A configuration must be
 * set once, through any setConfig variant, before getCollectionStore succeeds. destroy clears the
 * static instance and marks the object dead, so later lookups fail.
 */
package org.velravel.store;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.velravel.util.Settings;

public class StoreBackendFactory {

	Logger logger = Logger.getLogger(StoreBackendFactory.class);

	Configuration conf;

	// cache per collection
	HashMap<String, StoreCollectionBackend> storeMap;
	
	
	/**
	 * Set only by destroy; once true, getCollectionStore rejects every call.
	 */
	boolean isDead = false;

	ImageConverter imageConverter;

	
	public
	ImageConverter getImageConverter() {
		return imageConverter;
	}

	public
	void setImageConverter(ImageConverter converter) {
		this.imageConverter = converter;
	}

	static StoreBackendFactory instance = null;

	public static
	StoreBackendFactory getFactory() {
		return instance;
	}


	public
	StoreBackendFactory() {
		storeMap = new HashMap<String, StoreCollectionBackend>();
		synchronized(StoreBackendFactory.class) {
			instanceCounter++;
			logger.info("Instanciated: " + instanceCounter);
			// The counter is raised before this check, so a second construction sees 2 and throws.
			if (instanceCounter > 1)
				throw new RuntimeException("We should not have more than one StoreBackendFactory");
			instance = this;
		}
	}
	static int instanceCounter = 0;


	/**
	 * destroy
	 */
	public
	synchronized void destroy() {
		synchronized(StoreBackendFactory.class) {
			instanceCounter--;
			isDead = true;
			instance = null;
			logger.info("Destroyed: " + instanceCounter);
		}
	}

	/**
	 * Set configuration
	 * 
	 * @param omlConfig
	 */
	public
	void setConfig(Configuration omlConfig) throws StoreException {
		// A second call throws rather than replacing the configuration that cached stores were
		// built with.
		if (conf != null)
			throw new StoreException("Store configured more than once");
		conf = omlConfig;
	}

	public
	void setConfig(Settings settings) throws StoreException,ConfigurationException {
		setConfig(new Configuration(settings));
	}

	public
	void setConfigProperties(Properties props) throws StoreException,ConfigurationException {
		Settings settings = Settings.wrapProperties(props);
		setConfig(settings);
	}



	public synchronized
	StoreCollectionBackend getCollectionStore(String collection) throws StoreException {
		StoreCollectionBackend store;

		// test destroyed
		if (isDead)
			throw new StoreException("This factory was marked as destroyed");

		// test configured
		if (conf==null) {
			throw new StoreException("Store not configured");
		}

		// test collection
		if (collection == null || "".equals(collection))
			throw new StoreException("No collection provided");
		
		// find collection store
		if (storeMap.containsKey(collection))
			store = storeMap.get(collection);
		else {
			// The converter is handed over only at creation, so a later setImageConverter reaches
			// only stores created after it.
			store = new StoreCollectionBackend(collection, conf);
			store.setImageConverter(imageConverter);
			storeMap.put(collection, store);
		}
		return store;
	}


}
