/*
 * Checks link extraction from HTML in two ways. A LinkExtractor listens on a JMS queue, reads the
 * page file named in a request and sends one message per link to another queue. An
 * ObjectExtractor, driven by a TagSoup SAX parser, reports frame links to a LinkListener callback.
 * In both cases the tests expect relative targets resolved against a base URL.
 */
package org.velravel.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;
import org.ccil.cowan.tagsoup.Parser;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.agent.LinkExtractor;
import org.velravel.agent.LinkListener;
import org.xml.sax.InputSource;

/**
 * Links found in HTML pages, by the listener (on a JMS session) and by the object extractor.
 */
public class HtmlTest {

	/**
	 * Holds one refresh redirect, two hrefs, one iframe and a name-only anchor that should yield
	 * nothing, so four links in all.
	 */
	static final String PAGE = "<html><head><meta http-equiv='Refresh' content='5; URL=next.html'></head><body>"
			+ "<p><a href='a.html'>a</a> <a name='anchor'>no link</a> <a href='http://other.example/b'>b</a>"
			+ "<iframe src='ad.html'></iframe></body></html>";

	@Test
	public void listenerSendsOneMessagePerLink() throws Exception {
		File page = new File(TestData.tempDir(), "page.html");
		FileUtils.writeStringToFile(page, PAGE, "UTF-8");
		Connection connection = new ActiveMQConnectionFactory("vm://links?broker.persistent=false").createConnection();
		connection.start();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A JMS session is single-threaded, and its listener runs on the provider's delivery
			// thread, so the listener gets a session apart from the one the test sends and
			// receives on.
			Session listenerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer links = session.createConsumer(session.createQueue("links"));
			MessageProducer linksProducer = listenerSession.createProducer(listenerSession.createQueue("links"));
			listenerSession.createConsumer(listenerSession.createQueue("pages")).setMessageListener(new LinkExtractor(listenerSession, linksProducer));
			Message request = session.createMessage();
			request.setStringProperty("filename", page.getAbsolutePath());
			request.setStringProperty("base-url", "http://site.example/dir/index.html");
			session.createProducer(session.createQueue("pages")).send(request);

			String[][] expected = { { "http://site.example/dir/next.html", "redirect" }, { "http://site.example/dir/a.html", "link" },
					{ "http://other.example/b", "link" }, { "http://site.example/dir/ad.html", "iframe" } };
			for (String[] link : expected) {
				Message message = links.receive(10000);
				assertEquals("http://site.example/dir/index.html", message.getStringProperty("source"));
				assertEquals(link[0], message.getStringProperty("target"));
				assertEquals(link[1], message.getStringProperty("type"));
			}
			// A half-second wait with nothing arriving shows that the name-only anchor produced no
			// fifth message.
			assertNull(links.receive(500));
		} finally {
			connection.close();
		}
	}

	@Test
	public void objectExtractorFindsFrames() throws Exception {
		final List<String> found = new ArrayList<String>();
		Parser parser = new Parser();
		parser.setContentHandler(new ObjectExtractor(new URL("http://site.example/"), new LinkListener() {
			@Override
			public void linkExtracted(String source, String target, String type) {
				found.add(type + " " + target);
			}
		}));
		parser.parse(new InputSource(new StringReader("<frameset><frame src='menu.html'><frame src='/main.html'></frameset>")));
		assertEquals("[frame http://site.example/menu.html, frame http://site.example/main.html]", found.toString());
	}
}
