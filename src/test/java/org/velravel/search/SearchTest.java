/*
 * Runs search requests through SearchRequestWrapper as the front end would, with headers and an
 * optional oml:search body. The store holds three memory objects and two task objects, indexed
 * once for the whole class. Each helper call builds a message, lets the wrapper turn it into a
 * query, page, page size and sort, and collects the oml:name attributes of the short results in
 * order. Tests compare those name lists, so the fixed data and the sort by name decide the
 * expected strings.
 */
package org.velravel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Message;
import org.apache.camel.impl.DefaultMessage;
import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.SortField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.category.CategoryConfiguration;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.search.filters.RequiredTermsFilter;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.NodeList;

/**
 * Search requests as the front end sends them (headers and an oml:search body), over a store.
 */
public class SearchTest {

	static final String OML = "http://velravel.org/ns/200905/VelraVel";
	static final String MEMORY = "http://109lab.com/ns/categories/content/memory";
	static final String TASK = "http://109lab.com/ns/categories/processing/task";
	/**
	 * Declares the three prefixes used both in indexed objects and in search bodies, so a field
	 * name such as memory:place resolves to the same namespace in both.
	 */
	static final String NS = "xmlns:oml='" + OML + "' xmlns:memory='" + MEMORY + "' xmlns:task='" + TASK + "'";

	static File dir;
	static StoreBackendFactory factory;
	static StoreCollectionBackend store;
	static String alpha;

	@BeforeClass
	public static void index() throws Exception {
		dir = TestData.tempDir();
		factory = TestData.newFactory(dir);
		store = factory.getCollectionStore("alice");
		// Keeps the value index returns for alpha, so that headers can point at that one object.
		alpha = TestData.index(store, memory("alpha", "Paris", "2011-05-01"));
		TestData.index(store, memory("beta", "Lyon", "2012-01-01"));
		TestData.index(store, memory("gamma", "Paris", "2013-06-01"));
		TestData.index(store, "<oml:object " + NS + " oml:category='task' oml:name='t9' task:priority='9'/>");
		TestData.index(store, "<oml:object " + NS + " oml:category='task' oml:name='t10' task:priority='10'/>");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		factory.destroy();
		FileUtils.deleteQuietly(dir);
	}

	static String memory(String name, String place, String date) {
		return "<oml:object " + NS + " oml:category='memory' oml:name='" + name + "' memory:place='" + place
				+ "' memory:date='" + date + "'/>";
	}

	/** @return the names found, in their order */
	static List<String> search(String search, String... headers) throws Exception {
		Message message = new DefaultMessage();
		// Headers come as name, value pairs, and an odd count fails on headers[i + 1].
		for (int i = 0; i < headers.length; i += 2)
			message.setHeader(headers[i], headers[i + 1]);
		// With no body, only the headers shape the query.
		if (search != null)
			message.setBody(XMLHelper.parse("<oml:search " + NS + ">" + search + "</oml:search>"));
		SearchRequestWrapper request = new SearchRequestWrapper(message);
		StringWriter writer = new StringWriter();
		store.search(request.getQuery(), writer, request.getPage(), request.getPageSize(), request.getSortFields(), null,
				StoreCollectionBackend.RESULT_DETAILS_SHORT);
		NodeList names = XMLHelper.xpathLookupNodes(new NamespaceHelper(), XMLHelper.parse(writer.toString()), "//@oml:name");
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < names.getLength(); i++)
			found.add(names.item(i).getNodeValue());
		return found;
	}

	static final String BY_NAME = "<oml:sort oml:field='oml:name'/>";

	@Test
	public void headersLimitAndPage() throws Exception {
		// The category header keeps the three memory objects and exclude drops alpha, leaving beta
		// and gamma.
		assertEquals("[beta, gamma]", search(BY_NAME, "category", MEMORY, "exclude", alpha).toString());
		assertEquals("[alpha]", search(null, "storeId", alpha).toString());
		// Pages start at 1. The sorted names are alpha, beta, gamma, t10, t9 (t10 comes before t9
		// as a string), so page 2 of size 2 is gamma, t10.
		assertEquals("[gamma, t10]", search(BY_NAME, "page", "2", "pageSize", "2").toString());
	}

	@Test
	public void queriesWithValuesOrParsedText() throws Exception {
		// The boost changes scoring only, and the value still matches just beta.
		assertEquals("[beta]", search("<oml:query oml:field='oml:name' oml:boost='2'><oml:value>beta</oml:value></oml:query>").toString());
		// Text without oml:value is parsed as query syntax, so OR joins the two names.
		assertEquals("[alpha, gamma]", search("<oml:query oml:field='oml:name'>alpha OR gamma</oml:query>" + BY_NAME).toString());
	}

	@Test
	public void filtersWithValuesBoundsAndPrefixes() throws Exception {
		// The category filter keeps the memories and the forbidden constraint drops Paris, leaving
		// beta from Lyon.
		assertEquals("[beta]", search("<oml:filter oml:field='oml:category'><oml:value>" + MEMORY + "</oml:value></oml:filter>"
				+ "<oml:filter oml:field='memory:place' oml:constraint='forbidden'><oml:value>Paris</oml:value></oml:filter>").toString());
		// The lower bound is excluded and the upper bound included: 2011-05-01 drops alpha and
		// 2013-06-01 keeps gamma.
		assertEquals("[beta, gamma]", search("<oml:filter oml:field='memory:date'><oml:lower-bound oml:bound-type='exclude'>2011-05-01"
				+ "</oml:lower-bound><oml:upper-bound>2013-06-01</oml:upper-bound></oml:filter>" + BY_NAME).toString());
		// The prefix matches both task names, which sort as strings.
		assertEquals("[t10, t9]", search("<oml:filter oml:field='oml:name'><oml:prefix>t</oml:prefix></oml:filter>" + BY_NAME).toString());
	}

	@Test
	public void sortTypesFromCategories() throws Exception {
		// task:priority sorts as a number (categories.xml), a string sort would give 9 first
		assertEquals("[t10, t9]", search("<oml:sort oml:field='task:priority' oml:order='DESC'/>", "category", TASK).toString());
		// These lookups read the category configuration. oml:name is ANALYZED, so the parsed OR
		// query above matches words, while memory:place is one unanalyzed token, so Paris matches
		// as an exact value.
		assertEquals(SortField.INT, CategoryConfiguration.lookupSortType(new UnambiguousTerm(TASK, "priority")));
		assertEquals(Field.Index.ANALYZED, CategoryConfiguration.lookupIndexType(new UnambiguousTerm(OML, "name")));
		assertEquals(Field.Index.NOT_ANALYZED_NO_NORMS, CategoryConfiguration.lookupIndexType(new UnambiguousTerm(MEMORY, "place")));
		// The namespace URL maps to the local id task, which is the value the task objects carry
		// in oml:category.
		assertEquals("task", CategoryConfiguration.lookupCategoryLocalId(new URL(TASK)));
	}

	@Test
	public void requiredTermsFilterKeepsObjectsWithEnoughTerms() throws Exception {
		RequiredTermsFilter filter = new RequiredTermsFilter(2), anyOne = new RequiredTermsFilter(1);
		for (RequiredTermsFilter each : new RequiredTermsFilter[] { filter, anyOne }) {
			// Fields are written as the namespace in braces followed by the local name.
			each.addTerm(new Term("{" + MEMORY + "}place", "Paris"));
			each.addTerm(new Term("{" + OML + "}name", "alpha"));
			each.addTerm(new Term("{" + OML + "}name", "beta"));
		}
		// a cache of filters tells the thresholds apart
		assertFalse(filter.equals(anyOne));
		StringWriter writer = new StringWriter();
		// alpha matches Paris and its name, which is two terms. beta matches only its name and
		// gamma only Paris, so alpha alone meets the threshold of 2.
		store.search(new FilteredQuery(new MatchAllDocsQuery(), filter), writer, 1, 10, null, null,
				StoreCollectionBackend.RESULT_DETAILS_SHORT);
		NodeList names = XMLHelper.xpathLookupNodes(new NamespaceHelper(), XMLHelper.parse(writer.toString()), "//@oml:name");
		assertEquals(1, names.getLength());
		assertEquals("alpha", names.item(0).getNodeValue());
	}
}
