package org.velravel.store;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Datasource management static functions.
 * 
 **/
public class DatasourceManager {

	public static final String EVT_DATASOURCE_UPDATE_STARTED = "DATASOURCE_UPDATE_STARTED";
	public static final String EVT_DATASOURCE_UPDATE_FINISHED = "DATASOURCE_UPDATE_FINISHED";

	static Logger logger = Logger.getLogger(DatasourceManager.class);
	
	static ExecutorService pool = null;
	
	static ExecutorService getPool() {
		// Created on first use with three worker threads.
		if (pool == null) {
			pool = Executors.newFixedThreadPool(3);
		}
		return pool;
	}

	/**
	 * Create new datasource and declare it to the database
	 * 
	 * @param collection
	 *          Target collection
	 * @param omlConfig
	 *          Current configuration settings
	 * @param dsURL
	 *          URL of the datasource
	 * @param dsCategory
	 *          Object type for objects in this datasource
	 * @param dsContentType
	 *          Content type of the datasource (defining wrapper)
	 * @param dsCollection
	 *          Datasource new collection to retrieve objects
	 * @throws ConfigurationException
	 * @throws IOException
	 */
	public static void declareDatasource(String collection,
			Configuration omlConfig, String dsURL, String dsCategory,
			String dsContentType, String dsCollection) throws ConfigurationException,
			IOException {
		try {
			File templateFile = omlConfig.getTemplateWrapperFile(collection,
					dsContentType);

			File wrapperFile = omlConfig.calcDatasourceWrapperPath(collection,
					dsURL);
			// The id is the wrapper file URI. It is computed before the file exists, so it is the
			// same whether or not the file is generated on this call.
			String wrapperId = wrapperFile.toURI().toString();
			// An existing wrapper file is never overwritten. The database declarations below still
			// run on every call.
			if (!wrapperFile.exists()) {
				wrapperFile.getParentFile().mkdirs();

				if (omlConfig.getWrapperGenerationMethod(collection) == Configuration.WRAPPER_GEN_IMPORT) {
					// Import mode writes a websource document whose import element points at the
					// template's absolute path, so later template edits apply. Duplicate mode
					// copies the template, so it keeps the template's content as of this call.
					Document wrapperDoc = XMLHelper.getDOMBuilder().newDocument();

					Element root = wrapperDoc.createElementNS(
							"http://wwwsource.free.fr/ns/websource", "source");
					wrapperDoc.appendChild(root);

					Element imElement = wrapperDoc.createElementNS(
							"http://wwwsource.free.fr/ns/websource", "import");
					imElement.setAttribute("href", templateFile.getAbsolutePath());

					root.appendChild(imElement);
					XMLHelper.serialize(wrapperDoc, new FileWriter(wrapperFile));
				} else {
					FileUtils.copyFile(templateFile, wrapperFile);
				}
			}

			MetaData md = omlConfig.getMetaDataInstance(collection);
			md.declareWrapper(wrapperId, "web-source", wrapperFile);
			md.declareDatasource(dsURL, dsCategory, wrapperId);
		} catch (SQLException e) {
			// Database and XML failures are both rethrown as IOException, with the cause kept.
			throw new IOException(e);
		} catch (XMLException e) {
			throw new IOException(e);
		}
	}

}
