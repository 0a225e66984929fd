package org.velravel.store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.velravel.util.FileManager;
import org.velravel.util.Misc;
import org.velravel.util.Settings;

/**
 * Handle default configuration.
 * 
 * Responsible for locating basic configuration properties in standard places
 * 
 **/
public class Configuration {

	static Logger logger = Logger.getLogger(Configuration.class);

	public static final long WRAPPER_GEN_IMPORT = 1;
	private static final long WRAPPER_GEN_DUPLICATE = 2;

	private Settings settings;

	/**
	 * Here the data directory property defaults to ".", while getMainDataDirectory defaults the
	 * same key to "data".
	 */
	public Configuration(Settings props) throws ConfigurationException {
		this.settings = props;
		settings.setBaseDirectory(settings.getFileProperty(
				"com.zalsanex.store.dataDirectory", "."));
	}

	/**
	 * @return Main data directory
	 */
	public File getMainDataDirectory() {
		return settings.getFileProperty("com.zalsanex.store.dataDirectory",
				"data");
	}

	/**
	 * @return Directory where the executables are.
	 */
	public File getBinDirectory() {
		return settings.getFileProperty("directories.bin", "bin");
	}

	/**
	 * @return Directory where configuration files are.
	 */
	public File getConfDirectory() {
		return settings.getFileProperty("directories.conf", "conf");
	}

	/**
	 * @return Directory where the installed XSLs are
	 */
	public File getXslDirectory() {
		return settings.getFileProperty("directories.xsl", "xsl");
	}

	/**
	 * @return Libraries directory
	 */
	public File getLibDirectory() {
		return settings.getFileProperty("directories.lib", "lib");
	}

	/**
	 * @return Media directory
	 */
	public File getMainMediaDirectory() {
		return settings.getFileProperty("directories.media", "media");
	}

	/**
	 * Get directory for temporary files
	 * 
	 * @return
	 */
	public File getTempDirectory() {
		File dir = settings.getFileProperty("directories.temp", new File(
				getMainDataDirectory(), "temp"), true);
		// deleteOnExit only removes a directory that is empty when the JVM exits.
		dir.deleteOnExit();
		return dir;
	}

	public File getCollectionDataDirectory(String collection) {
		// Names need at least two characters because the first two become nesting levels. For
		// example, "books" gives collections/b/o/books. Shorter or null names yield null, and new
		// File(null, "objects") in the getters below then resolves to a bare relative path.
		if (collection != null && collection.length() > 1) {
			File collectionDefaultDir = FileManager.buildPath(
					getCollectionParentDirectory(), new String[] {
							collection.substring(0, 1),
							collection.substring(1, 2), collection });
			return settings.getFileProperty("directories." + collection
					+ ".data", collectionDefaultDir, true);
		} else {
			return null;
		}
	}

	private File getCollectionParentDirectory() {
		return new File(getMainDataDirectory(), "collections");
	}

	public File getCollectionObjectDirectory(String collection) {
		// Each per-collection directory can be overridden by its own property. Otherwise it sits
		// under the collection data directory.
		return settings.getFileProperty("directories." + collection
				+ ".objects",
				new File(getCollectionDataDirectory(collection), "objects"),
				true);
	}

	public File getCollectionResourceDirectory(String collection) {
		return settings.getFileProperty("directories." + collection
				+ ".resources",
				new File(getCollectionDataDirectory(collection), "resources"),
				true);
	}

	public File getCollectionTemplateDirectory(String collection) {
		return settings.getFileProperty("directories." + collection
				+ ".templates",
				new File(getCollectionDataDirectory(collection), "templates"),
				true);
	}

	public File getCollectionWrapperDirectory(String collection) {
		return settings.getFileProperty("directories." + collection
				+ ".wrappers",
				new File(getCollectionDataDirectory(collection), "wrappers"),
				true);
	}

	/**
	 * Get the directory where the index for the given collection is saved.
	 * 
	 * @param collection
	 * @return
	 */
	public File getCollectionIndexDirectory(String collection) {
		return settings.getFileProperty("directories." + collection + ".index",
				new File(getCollectionDataDirectory(collection), "index"), true);
	}

	private File getCollectionMetaDataFile(String collection) {
		return settings.getFileProperty("files." + collection + ".metadata",
				new File(getCollectionDataDirectory(collection), "meta.db"),
				false);
	}

	public File getCachedResource(String resourceName) throws IOException {

		File resourceFile = new File(getMainDataDirectory(), resourceName);
		// The classpath resource is copied only on first use, and later calls return the existing
		// file even if the resource has changed.
		if (!resourceFile.exists()) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			InputStream is = cl.getResourceAsStream(resourceName);
			FileUtils.copyInputStreamToFile(is, resourceFile);
		}
		return resourceFile;
	}

	public File getWSPerlPath() {
		return settings.getFileProperty("websource.perl", "/usr/bin/perl");
	}

	public File getWSQueryPath() {
		return settings.getFileProperty("websource.path",
				"/usr/local/bin/ws-query");
	}

	public String[] getWSIncludes() {
		return settings.getStringArray("websource.includes");
	}

	public String getWSVerbosity() {
		return settings.getStringProperty("websource.verbosity", "0");
	}

	public File getConvertPath() {
		return settings.getFileProperty("convert.path", "/usr/bin/convert");
	}

	public long getWrapperGenerationMethod(String collection) {
		String wrapperGenProp = settings.getProperty("wrapper." + collection
				+ ".generation", "duplicate");
		// Any value other than "import", including a missing property, selects duplicate.
		if ("import".equals(wrapperGenProp)) {
			return WRAPPER_GEN_IMPORT;
		} else {
			return WRAPPER_GEN_DUPLICATE;
		}
	}

	void dumpConfig(String collection) {
		logger.info("*** Store Server Configuration ***");
		logger.info(" bin                  : " + getBinDirectory());
		logger.info(" conf                 : " + getConfDirectory());
		logger.info(" temp                 : " + getTempDirectory());
		logger.info(" xsl                  : " + getXslDirectory());
		logger.info(" lib                  : " + getLibDirectory());
		logger.info(" data (general)       : " + getMainDataDirectory());
		logger.info("---  websource config          ---");
		logger.info(" perl                 : " + getWSPerlPath());
		logger.info(" ws-query             : " + getWSQueryPath());
		logger.info(" verbosity            : " + getWSVerbosity());
		logger.info(" includes             : " + getWSIncludes());
		logger.info("---  convert config           ---");
		logger.info(" convert              : " + getConvertPath());
		if (collection != null) {
			logger.info("--- " + collection + " collection ---");
			logger.info(" data (collection)    : "
					+ getCollectionDataDirectory(collection));
			logger.info(" objects              : "
					+ getCollectionObjectDirectory(collection));
			logger.info(" resources            : "
					+ getCollectionResourceDirectory(collection));
			logger.info(" templates            : "
					+ getCollectionTemplateDirectory(collection));
			logger.info(" wrappers             : "
					+ getCollectionWrapperDirectory(collection));
			logger.info(" index                : "
					+ getCollectionIndexDirectory(collection));
			logger.info(" wrapper mode         : "
					+ (getWrapperGenerationMethod(collection) == WRAPPER_GEN_IMPORT ? "import"
							: "duplicate"));
		}
	}

	/**
	 * Create a meta data instance to access the configured database
	 * 
	 * @param collection
	 * @return
	 * @throws ConfigurationException
	 */
	public MetaData getMetaDataInstance(String collection)
			throws ConfigurationException {
		java.sql.Connection mdConn;
		try {
			// A configured URL selects that JDBC driver and credentials. Otherwise an SQLite
			// database at meta.db in the collection data directory is used. The caller owns the
			// returned MetaData and must close it.
			if (settings.containsKey("database." + collection + ".url")) {
				Class.forName(settings.getProperty("database." + collection
						+ ".driver"));
				mdConn = DriverManager.getConnection(
						settings.getProperty("database." + collection + ".url"),
						settings.getProperty("database." + collection + ".user"),
						settings.getProperty("database." + collection
								+ ".password"));
			} else {
				Class.forName("org.sqlite.JDBC");
				mdConn = DriverManager.getConnection("jdbc:sqlite:"
						+ this.getCollectionMetaDataFile(collection));
			}
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}

		MetaData md = new MetaData(mdConn);
		// Runs on every instance returned.
		md.initDatabase();
		return md;
	}

	private static String getDatasourcePathComponent(String datasource) {
		String dsSubDir = null;
		try {
			URI dsURI = new URI(datasource);
			String host = dsURI.getHost();
			String path = dsURI.getPath();
			if (host == null) {
				dsSubDir = datasource;
			} else {
				dsSubDir = host + "__" + path;
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			dsSubDir = datasource;
		}
		dsSubDir = dsSubDir.replaceAll("[^a-z0-9A-Z_-]", "_");
		return dsSubDir;
	}

	/**
	 * Get the File where the given object meta data is stored
	 * 
	 * @param collection
	 *          Target collection
	 * @param category
	 *          Object category
	 * @param objId
	 *          Object Id inside the collection
	 * @param datasource
	 *          Datasource where this object was imported from
	 * @return File pointer to the object document
	 */
	public File getObjectPath(String collection, URI category, String objId, String datasource) {
		String dsSubDir = getDatasourcePathComponent(datasource);

		String objFileName = objId.replaceAll("[^a-z0-9A-Z_-]", "_");

		// A null category maps to "uncategorized". Otherwise the category URI is hashed, so every
		// category gives a name splitPath can use.
		String categoryId = category == null ? "uncategorized" : Misc
				.md5(category.toString());

		// The layout is <c>/<a>/<categoryId>/<datasource>/<o>/<b>/<objFileName>/data.xml. For
		// example, objId "ab.c" becomes "ab_c" and then a/b/ab_c/data.xml. Ids shorter than two
		// characters make splitPath throw.
		String[] components = new String[] { splitPath(categoryId), dsSubDir,
				splitPath(objFileName), "data.xml" };
		return FileManager.buildPath(getCollectionObjectDirectory(collection), components);
	}

	/**
	 * Get the File where the given object meta data is stored
	 * 
	 * @param collection
	 *          Target collection
	 * @param category
	 *          Object category
	 * @param objId
	 *          Object Id inside the collection
	 * @param datasource
	 *          Datasource where this object was imported from
	 * @return File pointer to the object document
	 */
	public File getObjectPathV1(String collection, URI category, String objId,
			String datasource) {
		String dsSubDir = getDatasourcePathComponent(datasource);

		String objFileName = objId.replaceAll("[^a-z0-9A-Z_-]", "_");

		String categoryId = category == null ? "uncategorized" : Misc
				.md5(category.toString());

		// Older layout with three-character groups and a ".xml" suffix. For example, "abcdefg"
		// gives abc/def/g.xml.
		String[] components = new String[] { splitPathV1(categoryId, File.separatorChar),
				dsSubDir,
				splitPathV1(objFileName, File.separatorChar) + ".xml" };

		return FileManager.buildPath(getCollectionObjectDirectory(collection),
				components);
	}

	/**
	 * Get the URI location where the given resource data is stored
	 * 
	 * @param collection
	 *          Target Collection
	 * @param resId
	 *          Resource Id inside the collection
	 * @return
	 */
	public String getResourceLocation(String collection, String resId) {
		File file = getResourcePath(collection, resId);
		return file.toURI().toASCIIString();
	}

	/**
	 * Get the File where the given resource data is stored
	 * 
	 * @param collection
	 *          Target Collection
	 * @param resId
	 *          Resource Id inside the collection
	 * @return File pointer to resource position
	 */
	public File getResourcePath(String collection, String resId) {
		// A resource already present at the V1 location keeps being served from there. Anything
		// not found there resolves to the V2 location, whether or not it exists yet.
		File oldPath = getResourcePathV1(collection, resId);
		if (oldPath.exists()) {
			logger.info("Using old location for resource '" + resId + "'");
			return oldPath;
		} else {
			return getResourcePathV2(collection, resId);
		}
	}

	/**
	 * Get the File where the given resource data is stored in url version 2
	 * format.
	 * 
	 * @param collection
	 *          Target Collection
	 * @param resId
	 *          Resource Id inside the collection
	 * @return File pointer to resource position
	 */
	public File getResourcePathV2(String collection, String resId) {
		String resFileName = resId.replaceAll("[^a-z0-9A-Z_-]", "_");

		String[] components = new String[] { splitPath(resFileName) };
		return FileManager.buildPath(getCollectionResourceDirectory(collection), components);
	}

	/**
	 * Get the File where the given resource data is stored in url version 1.1
	 * format.
	 * 
	 * @param collection
	 *          Target Collection
	 * @param resId
	 *          Resource Id inside the collection
	 * @return File pointer to resource position
	 * @deprecated
	 */
	@Deprecated
	public File getResourcePathV1(String collection, String resId) {
		String resFileName = resId.replaceAll("[^a-z0-9A-Z_-]", "_");

		String[] components = new String[] { splitPathV1(resFileName, File.separatorChar) };

		return FileManager.buildPath(getCollectionResourceDirectory(collection),
				components);
	}

	public static String splitPath(String pathComponent) {
		return splitPath(pathComponent, File.separatorChar);
	}

	public static String splitPath(String pathComponent, char sepChar) {
		// Throws StringIndexOutOfBoundsException for fewer than two characters. For example,
		// "abcdef" gives "a/b/abcdef", with the full name kept as the last level.
		char one = pathComponent.charAt(0);
		char two = pathComponent.charAt(1);
		StringBuffer path = new StringBuffer(pathComponent.length() + 4);
		path.append(one);
		path.append(sepChar);
		path.append(two);
		path.append(sepChar);
		path.append(pathComponent);
		return path.toString();
	}

	/**
	 * Break the path component in parts of 3 characters.
	 * 
	 * @param pathComponent
	 * @param sepChar
	 * @return
	 * @deprecated
	 */
	@Deprecated
	public static String splitPathV1(String pathComponent, char sepChar) {
		// (length + 2) / 3 rounds up, and the last group takes the remainder. For example, length
		// 8 gives 3 groups, and "abcdefgh" becomes "abc/def/gh". An empty string yields "".
		int pathSize = (pathComponent.length() + 2) / 3;
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < pathSize; i++) {
			if (i > 0) {
				path.append(sepChar);
			}
			int partStart = i * 3;
			int partEnd = (i + 1) * 3;
			if (i + 1 == pathSize) {
				partEnd = pathComponent.length();
			}
			path.append(pathComponent.substring(partStart, partEnd));
		}
		return path.toString();
	}

	/**
	 * Get full path of the unknown object thumbnail file.
	 * 
	 * @return File for unknown thumbnail.
	 * @deprecated
	 */
	@Deprecated
	public File getThumbnailDefaultPath() {
		return FileManager.buildPath(getMainDataDirectory(), new String[] { "media",
				"unknown.png" });
	}

	/**
	 * Get full path of the unknown file used for thumbnailing objects in a
	 * given category.
	 * 
	 * Right now there are no variants per category.
	 * 
	 * @return File for unknown thumbnail.
	 * @deprecated
	 */
	@Deprecated
	public File getThumbnailDefaultPath(URI category) {
		return FileManager.buildPath(getMainDataDirectory(), new String[] { "media",
				"unknown.png" });
	}

	/**
	 * Locate the path used to store generated datasource wrappers.
	 * 
	 * Each datasource gets its own directory.
	 * 
	 * @param collection
	 *          Collection where the source is.
	 * @param dsURI
	 *          URI of the datasource (in pseudo-URL form)
	 * @return File path calculated
	 * @throws ConfigurationException
	 * @deprecated
	 */
	@Deprecated
	public File calcDatasourceWrapperPath(String collection, String dsURI)
			throws ConfigurationException {
		// Each datasource gets its own directory holding wrapper.wsd, named by
		// getDatasourcePathComponent.
		String path = getDatasourcePathComponent(dsURI);
		return new File(new File(this.getCollectionWrapperDirectory(collection),
				path), "wrapper.wsd");
	}

	/**
	 * Fetch wrapper the candidate wrapper file for the given datasource.
	 * 
	 * @param collection
	 *          Collection where the source is.
	 * @param dsURI
	 *          URI of the datasource (in pseudo-URL form)
	 * @return File path of the specific wrapper.
	 * @throws ConfigurationException
	 * @deprecated
	 */
	@Deprecated
	public File getDatasourceWrapperFile(String collection, String dsURI)
			throws ConfigurationException {
		String path;
		try {
			MetaData md = getMetaDataInstance(collection);
			// The MetaData is closed even when the lookup fails.
			try {
				path = md.lookupWrapperPath(dsURI);
			} finally {
				md.close();
			}
		} catch (SQLException e) {
			throw new ConfigurationException(e);
		}
		return new File(path);
	}

	/**
	 * Fetch wrapper to use while object importing.
	 * 
	 * @param collection
	 *          Collection where the source is.
	 * @param contentType
	 *          Content type of the dataset
	 * @return File path of the specific wrapper.
	 * @throws ConfigurationException
	 * @deprecated
	 */
	@Deprecated
	public File getTemplateWrapperFile(String collection, String contentType)
			throws ConfigurationException {
		// A collection-specific key takes precedence over the global key for the content type. The
		// value is resolved inside the collection template directory, and the file must be
		// readable.
		String path = settings.getProperty("templates." + collection + "."
				+ contentType + ".wrapper",
				settings.getProperty("templates." + contentType + ".wrapper"));
		if (path == null) {
			throw new ConfigurationException(
					"No template defined for content type '" + contentType + "'");
		}
		File templateWrapperFile = new File(
				getCollectionTemplateDirectory(collection), path);
		if (!templateWrapperFile.canRead()) {
			throw new ConfigurationException("Can't access template file "
					+ templateWrapperFile.getAbsolutePath());
		}
		return templateWrapperFile;
	}

}
