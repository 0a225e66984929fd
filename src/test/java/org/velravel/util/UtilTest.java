package org.velravel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.common.InvalidTermNotation;
import org.velravel.common.JSONProperties;
import org.velravel.common.TermFactory;
import org.velravel.common.UnambiguousTerm;
import org.velravel.space.Spatial;
import org.velravel.store.MemoryActivityMonitor;
import org.velravel.time.Temporal;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;

import com.zalsanex.blaboum.Prefixes;
import com.zalsanex.blaboum.SuggestExtensions;
import com.zalsanex.util.ResourceAccessException;
import com.zalsanex.util.ResourceManager;
import com.sun.net.httpserver.HttpServer;

/**
 * Dates, digests, files, terms and the small helpers the programs rest on.
 */
public class UtilTest {

	@Test
	public void datesParseAndFormat() {
		assertEquals("2012-02-28T15:21:00Z", Misc.longDateToIso("Tue, 28 Feb 2012 15:21:00 +0000"));
		assertEquals("2012-03-01T15:21:00Z", Misc.dateAdd("2012-02-28T15:21:00Z", 2, "day"));
		assertEquals("1y 2m 10d", Misc.ageYMD("2010-01-01T00:00:00Z", "2011-03-11T00:00:00Z"));
		assertEquals("48.856667,2.35", Misc.formatLocation("N", "48/1, 51/1, 2400/100", "E", "2/1, 21/1, 0/1"));
		assertEquals("Saturday December 31st 2011",
				Misc.localizedTemporalPeriod("2011-12-31T10:00:00Z/2011-12-31T12:00:00Z", "Europe/London", "en-GB"));
		assertEquals("March 1st to 22nd 2012", Misc.localizedTemporalPeriod("2012-03-01T10:00:00Z/2012-03-22T12:00:00Z", "UTC", "en"));
		assertEquals("Du 11 mars au 2 avril 2012",
				Misc.localizedTemporalPeriod("2012-03-11T10:00:00Z/2012-04-02T12:00:00Z", "Europe/Paris", "fr"));
		assertNull(Misc.localizedTemporalPeriod("yesterday", "UTC", "en"));
		// RFC 822 dates are English whatever the machine's language
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.FRENCH);
		try {
			assertEquals("2012-02-28T15:21:00Z", Misc.longDateToIso("Tue, 28 Feb 2012 15:21:00 +0000"));
			assertTrue(Misc.formatDateRFC822(new Date(12 * 3600 * 1000L)).startsWith("Thu, 01 Jan 1970"));
		} finally {
			Locale.setDefault(locale);
		}
		// a period's length follows its dates
		Temporal period = Temporal.parse("2012-03-05T10:00:00Z/2012-03-05T11:00:00Z");
		period.getDelay();
		period.setEnd(Misc.parseDate("2012-03-13T11:00:00Z"));
		assertTrue(period.containsDayOfWeek(Calendar.SUNDAY));
	}

	@Test
	public void digests() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.md5("abc"));
		assertEquals("0055469cab30606fa4b3d3ea76657de1", Misc.md5("a269"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Misc.sha256("abc"));
		assertEquals(Misc.md5("height100width200"), Misc.md5(new java.util.Properties() {
			{
				setProperty("width", "200");
				setProperty("height", "100");
			}
		}));
	}

	@Test
	public void stopWatchKeepsStepStatistics() throws Exception {
		StopWatch watch = new StopWatch().start();
		Thread.sleep(20);
		watch.step("a");
		Thread.sleep(60);
		watch.step("a");
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger("stopwatch-test");
		logger.setLevel(Level.INFO);
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		watch.logStats(logger);
		Matcher m = Pattern.compile("min: +(\\d+) +avg: +(\\d+) +max: +(\\d+)").matcher(log.toString());
		assertTrue(log.toString(), m.find());
		long min = Long.parseLong(m.group(1)), avg = Long.parseLong(m.group(2)), max = Long.parseLong(m.group(3));
		assertTrue(log.toString(), 20 <= min && min < avg && avg < max && max >= 60);
		assertTrue(watch.stop().getElapsedTime() >= 80);
	}

	@Test
	public void fileManagerMakesAndCachesTempFiles() throws Exception {
		File dir = TestData.tempDir();
		FileManager manager = new FileManager(dir);
		File text = manager.newTempFile("<?xml version='1.0'?><a/>");
		assertEquals(dir, text.getParentFile());
		assertEquals("application/xml", FileManager.guessMimeType(text, null));
		File jpeg = TestData.makeJpeg(new File(dir, "photo.jpg"), 10, 10);
		assertEquals("image/jpeg", FileManager.guessMimeType(jpeg, null));
		File doc = new File(dir, "doc.fo");
		FileUtils.writeStringToFile(doc, "fo", "UTF-8");
		assertEquals("application/xsl-fo", FileManager.guessMimeType(doc, null));
		assertEquals("text/plain", FileManager.guessMimeType(doc, "doc.txt"));
		File cached = manager.newTempFile(jpeg.toURI().toURL());
		assertTrue(cached.getName(), cached.getName().startsWith("cache.") && cached.getName().endsWith(".photo.jpg"));
		assertTrue(FileUtils.contentEquals(jpeg, cached));
		assertEquals(cached, manager.newTempFile(jpeg.toURI().toURL()));
		assertEquals("jpg", FileManager.mimeType2ext("image/jpeg"));
		try {
			FileManager.mimeType2ext("image/gif");
			fail("gif has no extension");
		} catch (UnsupportedFormatException e) {
		}
		assertEquals("omlres://" + System.getProperty("user.name") + "@" + ObjectManager.getHostId() + jpeg.getCanonicalPath(),
				ObjectManager.getResourceGUID(jpeg));
		FileUtils.deleteQuietly(dir);
	}

	/** Sends the first 10000 bytes of a response, then drops the connection */
	static HttpServer truncatingServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[10000]);
			exchange.getResponseBody().flush();
			throw new IOException("dropped");
		});
		server.start();
		return server;
	}

	@Test
	public void failedDownloadsAreNotCached() throws Exception {
		HttpServer server = truncatingServer();
		String uri = "http://localhost:" + server.getAddress().getPort() + "/templates/a.svg";
		ResourceManager resources = new ResourceManager();
		resources.setCacheDir(TestData.tempDir());
		FileManager files = new FileManager(TestData.tempDir());
		try {
			// the second request fails too, rather than serve the part of the first
			for (int i = 0; i < 2; i++) {
				try {
					resources.getResourceAsStream(uri).close();
					fail("a truncated download was served");
				} catch (ResourceAccessException e) {
				}
				try {
					files.newTempFile(new java.net.URL(uri));
					fail("a truncated download was cached");
				} catch (IOException e) {
				}
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void termNotations() throws Exception {
		UnambiguousTerm term = UnambiguousTerm.parse("{imp}page", TermFactory.getNamespaceContext());
		assertEquals("{http://vendor.example/ns/2011/impress}page", term.getIndexNotation(TermFactory.getNamespaceContext()));
		assertEquals("imp:page", term.getXMLNotation(TermFactory.getNamespaceContext()));
		assertEquals("{imp}page", term.getIndexV2Notation(TermFactory.getNamespaceContext()));
		assertEquals(term, new UnambiguousTerm("imp:page", TermFactory.getNamespaceContext()));
		assertEquals(term, new UnambiguousTerm("{http://vendor.example/ns/2011/impress}page"));
		try {
			new UnambiguousTerm("page");
			fail("no namespace");
		} catch (InvalidTermNotation e) {
		}
		try {
			UnambiguousTerm.parse("http://vendor.example/page", TermFactory.getNamespaceContext());
			fail("http is no prefix");
		} catch (InvalidTermNotation e) {
		}
		assertEquals("{http://109lab.com/ns/categories/content/memory}mood", Prefixes.uriName("memory-mood"));
		assertEquals("story", Prefixes.prefix("http://109lab.com/ns/categories/content/story"));
	}

	@Test
	public void smallHelpers() throws Exception {
		JSONProperties json = new JSONProperties();
		json.setProperty("say \"hi\"", "a \"b\"");
		assertEquals("{\n\t\"say \\\"hi\\\"\": \"a \\\"b\\\"\"\n}", json.toString());
		json = new JSONProperties();
		json.setProperty("path", "C:\\temp\nnext");
		assertEquals("{\n\t\"path\": \"C:\\\\temp\\u000anext\"\n}", json.toString());

		Element categories = (Element) SuggestExtensions.determineDisplayedCategories(XMLHelper.xpathLookupNodes(
				XMLHelper.parse("<s><t c='sea sun'/><t c='sea'/></s>"), "//@c"));
		assertEquals("<categories><category name=\"sea\" weight=\"2\"/><category name=\"sun\" weight=\"1\"/></categories>",
				XMLHelper.serialize(categories).replaceFirst("<\\?xml[^>]*>", ""));

		String addr = "xmlns:dc='http://purl.org/dc/terms' xmlns:addr='http://wiki.openstreetmap.org/wiki/Key:addr'";
		Spatial place = Spatial.parse(XMLHelper.parse("<p " + addr + " dc:spatial='45.9,6.1' addr:city='Annecy' addr:country='France'/>")
				.getDocumentElement());
		assertEquals("Annecy", place.getFinestLocationName());
		assertNull(Spatial.parse(XMLHelper.parse("<p/>").getDocumentElement()).getFinestLocationName());
	}

	@Test
	public void activityMonitorWaitsForTheLastStop() throws Exception {
		final MemoryActivityMonitor monitor = new MemoryActivityMonitor();
		monitor.start("index");
		monitor.start("index");
		monitor.stop("index");
		assertTrue(monitor.check("index"));
		long start = System.currentTimeMillis();
		monitor.waitFor("index", 100);
		assertTrue(System.currentTimeMillis() - start >= 100);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				monitor.stop("index");
			}
		}.start();
		monitor.waitFor("index", 10000);
		assertFalse(monitor.check("index"));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
