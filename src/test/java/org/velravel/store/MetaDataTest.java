/*
 * Checks a collection's meta database end to end. A Configuration built from properties points at
 * a temp data directory and names an HTML wrapper template. DatasourceManager then declares a
 * datasource, which writes the wrapper file and meta.db. A MetaData instance from the same
 * configuration is queried for datasources and wrapper paths. Finally rows read over its
 * connection are rendered to XML.
 */
package org.velravel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.util.PropertySettings;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SQLite meta database of a collection: wrappers and datasources.
 */
public class MetaDataTest {

	@Test
	public void declareAndLookUpDatasources() throws Exception {
		File dir = TestData.tempDir();
		Properties props = new Properties();
		props.setProperty("com.zalsanex.store.dataDirectory", dir.getAbsolutePath());
		props.setProperty("templates.text/html.wrapper", "html.wsd");
		Configuration conf = new Configuration(new PropertySettings(props));
		// The template must exist before declaring, because the declared wrapper's contents are
		// compared with it.
		File template = new File(conf.getCollectionTemplateDirectory("alice"), "html.wsd");
		FileUtils.writeStringToFile(template, "<source/>", "UTF-8");

		DatasourceManager.declareDatasource("alice", conf, "http://news.example/feed", "memory", "text/html", "alice");
		File wrapper = conf.getDatasourceWrapperFile("alice", "http://news.example/feed");
		assertEquals(conf.calcDatasourceWrapperPath("alice", "http://news.example/feed").getAbsolutePath(), wrapper.getPath());
		assertEquals("<source/>", FileUtils.readFileToString(wrapper, "UTF-8"));
		assertTrue(new File(conf.getCollectionDataDirectory("alice"), "meta.db").exists());

		MetaData md = conf.getMetaDataInstance("alice");
		// The feed URL is already declared, so false is expected; the new URL, with quotes and an
		// ampersand, expects true.
		assertFalse(md.declareDatasource("http://news.example/feed", "story", wrapper.toURI().toString()));
		assertTrue(md.declareDatasource("http://a.example/?q=\"x\"&y", "memory", wrapper.toURI().toString()));
		assertFalse(md.declareWrapper(wrapper.toURI().toString(), "web-source", template));
		assertEquals(template.getAbsolutePath(), md.lookupWrapperPath("http://news.example/feed"));
		try {
			// An unknown URL throws rather than returning a value, and the message must name that
			// URL.
			md.lookupWrapperPath("http://unknown.example/");
			throw new AssertionError("unknown datasource found");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage().contains("http://unknown.example/"));
		}

		// a scrollable result set as XML objects, one per row
		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		// Ordering by url puts the quoted URL first, so item(0) carries it and item(1) is the
		// feed, expected here with category story.
		rows.populate(md.dbConn.createStatement().executeQuery("SELECT url, category FROM datasources ORDER BY url"));
		// Each row becomes one child element of the root, with its columns as attributes.
		NodeList objects = XMLHelper.parse(IOUtils.toString(new ResultSet2XMLReader(rows, 1))).getDocumentElement().getChildNodes();
		assertEquals(2, objects.getLength());
		assertEquals("http://a.example/?q=\"x\"&y", ((Element) objects.item(0)).getAttribute("url"));
		assertEquals("story", ((Element) objects.item(1)).getAttribute("category"));
		CachedRowSet none = RowSetProvider.newFactory().createCachedRowSet();
		// An empty result still yields a root element, just without children.
		none.populate(md.dbConn.createStatement().executeQuery("SELECT url FROM datasources WHERE url = 'none'"));
		assertEquals(0, XMLHelper.parse(IOUtils.toString(new ResultSet2XMLReader(none, 1))).getDocumentElement().getChildNodes().getLength());
		// Closes the database before the directory holding meta.db is deleted.
		md.close();
		FileUtils.deleteQuietly(dir);
	}
}
