/*
 * Follows objects through the "alice" collection store that a fresh factory gives on a temp
 * directory. Objects are built as namespaced XML strings, stored, and put into the index between
 * openIndexWriter and closeIndexWriter. They are then read back two ways: from their stored files
 * through stored, and from the index through search or field lookup. Further tests cover soft and
 * hard updates, anchor matching, paged and sorted search with each result renderer, and the SAX
 * filters that dereference references and resolve resources.
 */
package org.velravel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.SortField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.search.OMLQueryBuilder;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An object's life in the collection store as the factory gives it, its renderers and its SAX filters.
 */
public class StoreTest {

	static final String OML = "http://velravel.org/ns/200905/VelraVel";
	static final String DC = "http://purl.org/dc/terms";
	static final String MEMORY = "http://109lab.com/ns/categories/content/memory";
	/**
	 * Declares both prefixes, so every object string built from it parses namespace-aware.
	 */
	static final String NS = "xmlns:oml='" + OML + "' xmlns:memory='" + MEMORY + "'";

	File dir;
	StoreBackendFactory factory;
	StoreCollectionBackend store;

	@Before
	public void setUp() throws Exception {
		dir = TestData.tempDir();
		factory = TestData.newFactory(dir);
		store = factory.getCollectionStore("alice");
	}

	@After
	public void tearDown() throws Exception {
		factory.destroy();
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * The category is given in short form; storing expands it to the full MEMORY URI, as
	 * objectLife asserts.
	 */
	String memory(String name, String more) {
		return "<oml:object " + NS + " oml:category='memory' oml:name='" + name + "' " + more + "/>";
	}

	/**
	 * Parses the object's stored file, so it shows what was written to disk whatever the index
	 * holds.
	 */
	Element stored(String storeId) throws Exception {
		return XMLHelper.parse(store.lookupObjectFile(storeId)).getDocumentElement();
	}

	/**
	 * Runs a match-all query with the sort parsed from its string notation and no request context,
	 * and returns the rendered XML.
	 */
	String search(int page, int pageSize, String sort, int details) throws Exception {
		StringWriter writer = new StringWriter();
		store.search(new MatchAllDocsQuery(), writer, page, pageSize, StoreCollectionBackend.parseSortingContraint(sort), null, details);
		return writer.toString();
	}

	@Test
	public void objectLife() throws Exception {
		// The empty mood is there so the soft update below can fill it.
		Element object = XMLHelper.parse(memory("lake", "memory:mood='' memory:place='Annecy'")).getDocumentElement();
		// storeObject also writes the new store-id into the element passed in, which the next line
		// reads.
		String guid = store.storeObject(object);
		String storeId = object.getAttributeNS(OML, "store-id");
		assertTrue(guid, guid.startsWith("guid://service.example/alice/") && guid.endsWith("/" + storeId));
		assertEquals(MEMORY, object.getAttributeNS(OML, "category"));
		assertFalse(object.getAttributeNS(DC, "created").isEmpty() || object.getAttributeNS(DC, "modified").isEmpty());
		// Indexing only happens between opening and closing the index writer; existence is checked
		// after the close.
		store.openIndexWriter();
		store.indexObject(object);
		store.closeIndexWriter();
		assertTrue(store.checkIfObjectExists(storeId));

		// overwrite false keeps the stored object
		Element other = XMLHelper.parse(memory("sea", "oml:store-id='" + storeId + "'")).getDocumentElement();
		// Same store-id with overwrite false: the stored lake object must survive.
		store.storeObject(other, false);
		assertEquals("lake", stored(storeId).getAttributeNS(OML, "name"));

		// soft update: only empty and new attributes; hard update overwrites
		String update = "<oml:object " + NS + " oml:category='memory' oml:store-id='" + storeId
				+ "' oml:name='river' memory:mood='calm' memory:place='Paris' memory:weather='rain'/>";
		// Soft update (true) keeps the non-empty name and place, fills the empty mood and adds
		// weather; the hard update (false) then replaces the name.
		store.updateObject(XMLHelper.parse(update).getDocumentElement(), true, null);
		Element soft = stored(storeId);
		assertEquals("lake", soft.getAttributeNS(OML, "name"));
		assertEquals("Annecy", soft.getAttributeNS(MEMORY, "place"));
		assertEquals("calm", soft.getAttributeNS(MEMORY, "mood"));
		assertEquals("rain", soft.getAttributeNS(MEMORY, "weather"));
		store.updateObject(XMLHelper.parse(update).getDocumentElement(), false, null);
		assertEquals("river", stored(storeId).getAttributeNS(OML, "name"));

		// The stored file changed, but the index still holds the old fields until the object is
		// indexed again.
		store.openIndexWriter();
		store.indexObject(stored(storeId));
		store.closeIndexWriter();
		Map<UnambiguousTerm, String> fields = store.lookupObjectFields(storeId);
		assertEquals("river", fields.get(new UnambiguousTerm(OML, "name")));
		assertEquals("Paris", fields.get(new UnambiguousTerm(MEMORY, "place")));

		store.openIndexWriter();
		// Removal also runs inside the writer; afterwards the object is gone from the existence
		// check and from the index fields.
		store.removeObject(storeId);
		store.closeIndexWriter();
		assertFalse(store.checkIfObjectExists(storeId));
		assertTrue(store.lookupObjectFields(storeId).isEmpty());

		// an object of no category is stored and indexed too
		assertTrue(store.checkIfObjectExists(TestData.index(store, "<oml:object " + NS + " oml:name='loose'/>")));
	}

	@Test
	public void updateMatchesAnchors() throws Exception {
		String storeId = TestData.index(store, "<oml:object " + NS + " oml:category='memory' oml:name='trip'>"
				+ "<memory:step oml:anchor='s1' memory:title='start'/><memory:step oml:anchor='s2' memory:title='end'/>"
				+ "<memory:note oml:anchor='s2' memory:title='note'/><stop oml:anchor='s3' memory:title='lunch'/></oml:object>");
		// Children are matched by element name plus anchor. Step s2 becomes finish, while the note
		// sharing anchor s2 keeps its title. The unprefixed stop s3 becomes dinner, and step s1,
		// absent from the update, stays start.
		store.updateObject(XMLHelper.parse("<oml:object " + NS + " oml:category='memory' oml:store-id='" + storeId
				+ "'><memory:step oml:anchor='s2' memory:title='finish'/><stop oml:anchor='s3' memory:title='dinner'/></oml:object>")
				.getDocumentElement(), false, null);
		String xml = XMLHelper.serialize(stored(storeId));
		assertTrue(xml, xml.contains("memory:title=\"start\"") && xml.contains("memory:title=\"finish\"")
				&& xml.contains("memory:title=\"note\"") && xml.contains("memory:title=\"dinner\""));
	}

	@Test
	public void storeFromStreamAddsIdsAndDates() throws Exception {
		// The category is already a full URI and store-id is preset to s1, so the file is expected
		// under exactly that id.
		store.storeObject(new InputSource(new StringReader("<oml:object xmlns:oml='" + OML
				+ "' oml:category='" + MEMORY + "' oml:store-id='s1' oml:name='raw'><oml:text>hello</oml:text></oml:object>")));
		File file = store.getObjectPath("alice", java.net.URI.create(MEMORY), "s1", "");
		Element object = XMLHelper.parse(file).getDocumentElement();
		// The id attribute added on storing must equal generateGUID of host, collection, category
		// and store id.
		assertEquals(StoreCollectionBackend.generateGUID("service.example", "alice", java.net.URI.create(MEMORY), "s1"),
				object.getAttributeNS(OML, "id"));
		assertEquals(MEMORY, object.getAttributeNS(OML, "category"));
		assertFalse(object.getAttributeNS(DC, "created").isEmpty() || object.getAttributeNS(DC, "modified").isEmpty());
		assertEquals("hello", object.getTextContent());
	}

	@Test
	public void searchSortsPagesAndRenders() throws Exception {
		// The ranks are 2, 3, 1 and 0; delta references alpha by the id stored in a.
		String a = TestData.index(store, memory("alpha", "memory:rank='2'"));
		TestData.index(store, memory("beta", "memory:rank='3'"));
		TestData.index(store, memory("gamma", "memory:rank='1'"));
		String b = TestData.index(store, "<oml:object " + NS + " oml:category='memory' oml:name='delta' memory:rank='0'>"
				+ "<oml:reference oml:ref='" + a + "'/></oml:object>");

		// A leading "-" sorts descending, giving beta(3), alpha(2), gamma(1), delta(0).
		String sorted = search(1, 10, "-{" + MEMORY + "}rank", StoreCollectionBackend.RESULT_DETAILS_SHORT);
		assertTrue(sorted, sorted.contains("total-hits=\"4\""));
		int beta = sorted.indexOf("beta"), alpha = sorted.indexOf("alpha"), gamma = sorted.indexOf("gamma");
		assertTrue(sorted, 0 < beta && beta < alpha && alpha < gamma && gamma < sorted.indexOf("delta"));
		// Ascending rank gives delta, gamma, alpha, beta; with one hit per page, page 2 holds only
		// gamma, so pages count from 1.
		String page2 = search(2, 1, "{" + MEMORY + "}rank, {" + OML + "}name", StoreCollectionBackend.RESULT_DETAILS_SHORT);
		assertTrue(page2, page2.contains("gamma") && !page2.contains("delta") && !page2.contains("alpha"));

		// complete: the stored files; expanded: references carry the referenced object's fields
		String complete = search(1, 10, "{" + MEMORY + "}rank", StoreCollectionBackend.RESULT_DETAILS_COMPLETE);
		// The complete renderer emits the stored file, so the reference stays bare while
		// dc:created shows up.
		assertTrue(complete, complete.contains("oml:ref=\"" + a + "\"/>") && complete.contains("dc:created"));
		// The expanded form wraps the object in oml:object-list and copies the referenced object's
		// attributes onto its reference.
		Document expanded = store.lookupExpandedObject(b);
		Element reference = (Element) XMLHelper.xpathLookupFirstNode(new NamespaceHelper(), expanded,
				"/oml:object-list/oml:object/oml:reference");
		assertEquals("alpha", reference.getAttributeNS(OML, "name"));
		assertEquals("2", reference.getAttributeNS(MEMORY, "rank"));

		// the query builder's term, filter and sort
		OMLQueryBuilder builder = new OMLQueryBuilder().addTerm(new UnambiguousTerm(OML, "name"), "beta")
				.addFilter(new UnambiguousTerm(OML, "category"), new String[] { MEMORY });
		StringWriter writer = new StringWriter();
		// The name term plus category filter leaves one hit, and search returns that count.
		assertEquals(1, store.search(builder.create(), writer, 1, 10, builder.getLuceneSort(), null,
				StoreCollectionBackend.RESULT_DETAILS_SHORT));
		builder = new OMLQueryBuilder().addSort(new UnambiguousTerm(OML, "name"), false);
		writer = new StringWriter();
		store.search(builder.create(), writer, 1, 10, builder.getLuceneSort(), null, StoreCollectionBackend.RESULT_DETAILS_SHORT);
		// With false passed to addSort, gamma is expected before alpha, so names come out
		// descending.
		assertTrue(writer.toString().indexOf("gamma") < writer.toString().indexOf("alpha"));

		// the request's context comes inside the list, with each renderer
		for (int details = StoreCollectionBackend.RESULT_DETAILS_SHORT; details <= StoreCollectionBackend.RESULT_DETAILS_EXPANDED; details++) {
			writer = new StringWriter();
			store.search(new MatchAllDocsQuery(), writer, 1, 1, new SortField[0], XMLHelper.parse("<oml:search " + NS + "/>")
					.getDocumentElement(), details);
			Element list = XMLHelper.parse(writer.toString()).getDocumentElement();
			assertEquals("search", XMLHelper.firstChildElement(list).getLocalName());
			assertEquals(2, list.getChildNodes().getLength());
		}
	}

	String filter(XMLFilterImpl filter, String xml) throws Exception {
		// Chaining the filter onto a fresh parser makes serializing the SAXSource drive the parse
		// through the filter.
		filter.setParent(XMLHelper.createXMLReader());
		return XMLHelper.serialize(new SAXSource(filter, new InputSource(new StringReader(xml))));
	}

	@Test
	public void filtersLookUpReferencesAndResources() throws Exception {
		String a = TestData.index(store, memory("alpha", "memory:rank='2'"));
		Element dereferenced = (Element) XMLHelper.parse(filter(new OMLDereferencingFilter(store),
				"<list " + NS + "><oml:reference oml:ref='" + a + "'/></list>")).getDocumentElement().getFirstChild();
		assertEquals("alpha", dereferenced.getAttributeNS(OML, "name"));
		assertEquals("2", dereferenced.getAttributeNS(MEMORY, "rank"));

		File jpeg = TestData.makeJpeg(new File(dir, "photo.jpg"), 120, 80);
		String resource;
		try (InputStream is = new FileInputStream(jpeg)) {
			resource = store.storeResource(store.createMetaDataDocument("photo.jpg"), is, false);
		}
		String xml = "<list " + NS + " xmlns:media='http://velravel.org/ns/201103/media/'><oml:resource oml:ref='" + resource + "'/><memory:x oml:thumbnail='" + resource + "'/></list>";
		OMLResourceLookupFilter lookup = new OMLResourceLookupFilter(store);
		// With a target size, filename is a file URI to a prepared 60x40 copy.
		lookup.setTargetDimension("60x40");
		Element list = XMLHelper.parse(filter(lookup, xml)).getDocumentElement();
		File prepared = new File(java.net.URI.create(((Element) list.getFirstChild()).getAttributeNS(OML, "filename")));
		assertEquals("60x40", TestData.size(prepared));
		lookup = new OMLResourceLookupFilter(store);
		// With "original", filename is the stored file's absolute path rather than a URI, and the
		// media width is copied too.
		lookup.setTargetDimension("original");
		list = XMLHelper.parse(filter(lookup, xml)).getDocumentElement();
		Element original = (Element) list.getFirstChild();
		assertEquals(new File(store.lookupResource(resource).getPath()).getAbsolutePath(), original.getAttributeNS(OML, "filename"));
		assertEquals("120", original.getAttributeNS("http://velravel.org/ns/201103/media/", "width"));

		list = XMLHelper.parse(filter(new OMLMediaURLRetrievalFilter(store), xml)).getDocumentElement();
		// This filter puts resource-url on the element carrying the thumbnail attribute, as a file
		// URI to an 800x800 image.
		String url = ((Element) list.getLastChild()).getAttributeNS(OML, "resource-url");
		assertNotEquals("", url);
		assertEquals("800x800", TestData.size(new File(java.net.URI.create(url))));
	}
}
