/*
 * Runs each command-line program through its main method on files and standard input the test
 * writes into a fresh temporary directory, then checks what it printed, wrote or reported. run
 * swaps the standard streams for in-memory ones and restores them afterwards. It also destroys
 * whatever store factory the program left, so calls in the same JVM share neither output nor an
 * open store, and the last call's standard error stays in err. manager puts the same data
 * directory and collection in front of every Manager call, so indexing runs and later query runs
 * see one store on disk.
 */
package org.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.velravel.cmdline.Xslt;
import org.velravel.store.Manager;
import org.velravel.store.OMLMergeFilter;
import org.velravel.store.OMLSplitFilter;
import org.velravel.store.StoreBackendFactory;
import org.velravel.xml.Convert;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;

import com.zalsanex.blaboum.SanityCheck;

/**
 * The command-line programs, run through their main on input the test makes.
 */
public class CommandLineTest {

	/**
	 * Opening tag only: callers append the objects and the closing tag themselves.
	 */
	static final String LIST = "<oml:object-list xmlns:oml='http://velravel.org/ns/200905/VelraVel'>";

	File dir;
	/**
	 * Standard error of the most recent run call; each call overwrites it, and a call whose main
	 * throws leaves it unchanged because the assignment comes after the finally block.
	 */
	String err;

	@Before
	public void setUp() throws Exception {
		dir = TestData.tempDir();
	}

	@After
	public void tearDown() {
		FileUtils.deleteQuietly(dir);
	}

	interface Main {
		void run() throws Exception;
	}

	/** runs a main with the given standard input, returns what it printed (standard error in err) */
	String run(String stdin, Main main) throws Exception {
		// The real streams are kept so the finally block can put them back even when main throws.
		InputStream in = System.in;
		PrintStream out = System.out, errStream = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
		// Autoflush and UTF-8 on both sides, matching the input encoding, so every printed
		// character is in the buffer and decodes correctly once main returns.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		System.setErr(new PrintStream(errors, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(errStream);
			// the programs create the store factory and leave it
			if (StoreBackendFactory.getFactory() != null)
				StoreBackendFactory.getFactory().destroy();
		}
		err = errors.toString("UTF-8");
		return printed.toString("UTF-8");
	}

	String manager(String stdin, final String... args) throws Exception {
		// Four leading slots for the data directory and collection options; for example args -q *
		// becomes -d <dir> -c <collection> -q *, six elements.
		final String[] all = new String[args.length + 4];
		all[0] = "-d";
		all[1] = dir.getPath();
		all[2] = "-c";
		all[3] = "alice";
		System.arraycopy(args, 0, all, 4, args.length);
		return run(stdin, new Main() {
			public void run() throws Exception {
				Manager.main(all);
			}
		});
	}

	/**
	 * Counts non-overlapping matches found left to right; a result with two objects gives 2 for
	 * the store-id pattern.
	 */
	static int count(String text, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(text);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	@Test
	public void managerIndexesFromStandardInputAndQueries() throws Exception {
		String object = "<oml:object xmlns:oml='http://velravel.org/ns/200905/VelraVel' "
				+ "xmlns:memory='http://109lab.com/ns/categories/content/memory' oml:category='memory' oml:name='%s'/>";
		// Each object is indexed in its own program run; the store files stay in dir between runs,
		// so the query run that follows finds both.
		manager(String.format(object, "beach"), "-i");
		manager(String.format(object, "mountain"), "-i");
		String all = manager("", "-q", "*");
		assertTrue(all, all.contains("total-hits=\"2\""));
		assertEquals(2, count(all, "oml:store-id=\"[^\"]+\""));
		// A field query whose name carries the namespace in braces; the braces and the colon
		// inside the namespace are escaped so the query parser reads them as part of the field
		// name rather than as syntax.
		String field = "\\{http\\://velravel.org/ns/200905/VelraVel\\}name:mountain";
		String one = manager("", "-q", field);
		assertTrue(one.contains("total-hits=\"1\"") && one.contains("oml:name=\"mountain\""));
		// The -f run in between must not lose the indexed object: the same field query still finds
		// it afterwards.
		manager("", "-f");
		assertTrue(manager("", "-q", field).contains("oml:name=\"mountain\""));
		// An unbalanced query must not escape main as an exception; the parse error is expected on
		// standard error instead.
		manager("", "-q", "name:(");
		assertTrue(err, err.contains("ParseException: Cannot parse 'name:('"));
		assertTrue(manager("", "-h").contains("usage: oml-admin"));
	}

	@Test
	public void xsltPassesParameters() throws Exception {
		File xsl = new File(dir, "t.xsl"), in = new File(dir, "in.xml"), out = new File(dir, "out.xml");
		// The stylesheet concatenates the text of /a with the who parameter, so the trailing
		// name=value argument must reach it: 'hello ' plus 'world' gives 'hello world'.
		FileUtils.writeStringToFile(xsl, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:param name='who'/><xsl:template match='/'><r><xsl:value-of select='concat(/a, $who)'/></r>"
				+ "</xsl:template></xsl:stylesheet>", "UTF-8");
		FileUtils.writeStringToFile(in, "<a>hello </a>", "UTF-8");
		Xslt.main(new String[] { xsl.getPath(), in.getPath(), out.getPath(), "who=world" });
		assertEquals("hello world", XMLHelper.parse(out).getDocumentElement().getTextContent());
	}

	@Test
	public void convertJsonToXml() throws Exception {
		final File json = new File(dir, "a.json");
		FileUtils.writeStringToFile(json, "{\"story\":{\"title\":\"Paris\",\"tags\":[\"a\",\"b\"],"
				+ "\"memories\":[{\"id\":1},{\"id\":2,\"x\":null}]},\"shared\":true}", "UTF-8");
		String xml = run("", new Main() {
			public void run() throws Exception {
				Convert.main(new String[] { json.getPath() });
			}
		});
		// Object members become elements in order, each array item repeats its member's element,
		// null becomes an empty element, and everything is wrapped in a json root; endsWith
		// ignores anything printed before the root.
		assertTrue(xml, xml.endsWith("<json><story><title>Paris</title><tags>a</tags><tags>b</tags>"
				+ "<memories><id>1</id></memories><memories><id>2</id><x/></memories></story><shared>true</shared></json>"));
		// A top-level array has no member name, so its items are expected as item elements.
		assertTrue(XMLHelper.json2XML("[1,{\"a\":\"b\"}]").endsWith("<json><item>1</item><item><a>b</a></item></json>"));
		Document doc = XMLHelper.jsonParse("{\"a\":{\"b\":3}}");
		assertEquals("3", doc.getDocumentElement().getElementsByTagName("b").item(0).getTextContent());
		try {
			XMLHelper.jsonParse("{\"a\":");
			fail("invalid JSON parsed");
		} catch (XMLException e) {
			// expected
		}
	}

	@Test
	public void splitAndMergeObjectLists() throws Exception {
		final File l1 = new File(dir, "l1.xml"), l2 = new File(dir, "l2.xml"), split = new File(dir, "split");
		FileUtils.writeStringToFile(l1, LIST + "<oml:object oml:name='a'/><oml:object oml:name='b'><x>t</x></oml:object></oml:object-list>", "UTF-8");
		FileUtils.writeStringToFile(l2, LIST + "<oml:object oml:name='c'/></oml:object-list>", "UTF-8");
		split.mkdirs();
		// Split output files are numbered from objects0001.xml; the first one holds both objects
		// of the two-object list.
		OMLSplitFilter.main(new String[] { l1.getPath(), split.getPath() });
		Document part = XMLHelper.parse(new File(split, "objects0001.xml"));
		assertEquals(2, part.getDocumentElement().getElementsByTagNameNS("*", "object").getLength());
		String merged = run("", new Main() {
			public void run() throws Exception {
				OMLMergeFilter.main(new String[] { l1.getPath(), l2.getPath() });
			}
		});
		Document doc = XMLHelper.parse(merged);
		assertEquals("object-list", doc.getDocumentElement().getLocalName());
		// Exactly three child nodes: the merged list carries the three objects of both inputs and
		// no whitespace text nodes between them.
		assertEquals(3, doc.getDocumentElement().getChildNodes().getLength());
		assertEquals(3, doc.getElementsByTagNameNS("*", "object").getLength());
	}

	@Test
	public void sanityCheckReportsCollectionsWithSeveralProfiles() throws Exception {
		String profile = "<oml:object xmlns:oml='http://velravel.org/ns/200905/VelraVel' "
				+ "oml:category='http://109lab.com/ns/categories/security/profile'/>";
		// Two profile objects go into the same collection, then one into a second collection, so
		// only the first collection breaks the one-profile rule the report checks.
		manager(profile, "-i");
		manager(profile, "-i");
		run(profile, new Main() {
			public void run() throws Exception {
				Manager.main(new String[] { "-d", dir.getPath(), "-c", "bob", "-i" });
			}
		});
		String all = manager("", "-q", "*");
		String report = run("", new Main() {
			public void run() throws Exception {
				SanityCheck.main(new String[] { "-d", dir.getPath(), "-a" });
			}
		});
		assertTrue(report, report.contains("Collection alice has more than one profile"));
		assertFalse(report.contains("Collection bob"));
		// Every store-id the query on the first collection returned must appear in the report.
		Matcher ids = Pattern.compile("oml:store-id=\"([^\"]+)\"").matcher(all);
		while (ids.find())
			assertTrue(report.contains(ids.group(1)));
		// The all option together with a collection option is rejected with the usage text and an
		// explanation.
		String conflict = run("", new Main() {
			public void run() throws Exception {
				SanityCheck.main(new String[] { "-d", dir.getPath(), "-a", "-c", "alice" });
			}
		});
		assertTrue(conflict.contains("usage: SanityCheck"));
		assertTrue(conflict.contains("We can't have both --all and --collection"));
	}
}
