/*
 * Loads the program's Spring configuration once for the class, starts its Camel context next to an
 * embedded non-persistent broker listening on local TCP, and calls each plug-in bean through a
 * producer template. send puts the class-wide collection header and any header pairs on an InOut
 * exchange, and turns an exception left on the exchange into a thrown CamelExecutionException. out
 * reads the reply from the out message when there is one, else from the in message. Objects and
 * resources go into one collection named after the start time, through the store the context's own
 * factory returns. Routes added by tests and the web services server from TestData stay for the
 * rest of the class.
 */
package org.velravel.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.velravel.TestData;
import org.velravel.agent.InvalidLockException;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.util.Misc;
import org.velravel.util.Settings;
import org.velravel.util.StopWatch;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zalsanex.blaboum.ExchangePerformanceLogger;
import com.zalsanex.connect.ConnectTest;
import com.zalsanex.connect.OAuthResourceService;
import com.zalsanex.connect.ResourceService;
import com.zalsanex.connect.dropbox.DropBoxService;
import com.zalsanex.rules.Maker;
import com.zalsanex.rules.XMLRuleSet;

/**
 * The Camel plug-ins, as camel.xml creates them, called through the program's Camel context.
 */
public class PluginsTest {

	static final String OML = "http://velravel.org/ns/200905/VelraVel";
	static final String CTX = "http://velravel.org/201107/Context";
	static final String SUGGEST = "http://109lab.com/ns/categories/suggestions";
	/**
	 * Declarations of every prefix the test documents use, ending in a space so attributes can
	 * follow.
	 */
	static final String NS = "xmlns:oml='" + OML + "' xmlns:context='" + CTX + "' xmlns:suggest='" + SUGGEST + "' "
			+ "xmlns:memory='http://109lab.com/ns/categories/content/memory' xmlns:dc='http://purl.org/dc/terms' "
			+ "xmlns:task='http://109lab.com/ns/categories/processing/task' "
			+ "xmlns:story='http://109lab.com/ns/categories/content/story' xmlns:person='http://velravel.org/ns/Categories/people' ";

	static BrokerService broker;
	static ClassPathXmlApplicationContext spring;
	static CamelContext camel;
	static ProducerTemplate template;
	static StoreCollectionBackend store;
	/**
	 * The start time in milliseconds makes the collection new for each run, so objects left by
	 * earlier runs are not found.
	 */
	static String collection = "plugins" + System.currentTimeMillis();

	@BeforeClass
	public static void startContext() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// The broker listens on TCP as well as vm; it is started before the Spring context is
		// loaded and stopped only after it is closed.
		broker.addConnector("tcp://localhost:61616");
		broker.start();
		// as RouteManager loads it
		spring = new ClassPathXmlApplicationContext("camel.xml");
		camel = spring.getBean("camel", CamelContext.class);
		camel.start();
		template = camel.createProducerTemplate();
		// The store comes from the factory bean in the same Spring context, so objects indexed
		// here are the ones the beans read.
		store = spring.getBean(StoreBackendFactory.class).getCollectionStore(collection);
	}

	@AfterClass
	public static void stopContext() throws Exception {
		spring.close();
		broker.stop();
	}

	/**
	 * Header arguments are name, value pairs: even positions are names, odd positions values, e.g.
	 * objectId, o1; an odd count throws ArrayIndexOutOfBoundsException on the missing value. The
	 * collection header is put first, so a pair named collection would replace it.
	 */
	static Exchange send(String uri, Object body, String... headers) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("collection", collection);
		for (int i = 0; i < headers.length; i += 2)
			map.put(headers[i], headers[i + 1]);
		// InOut so the bean's result comes back on the exchange.
		Exchange exchange = template.send(uri, ExchangePattern.InOut, e -> {
			e.getIn().setBody(body);
			e.getIn().setHeaders(map);
		});
		// The template records a route's exception on the exchange instead of throwing it;
		// rethrowing lets tests fail on it or catch it.
		if (exchange.getException() != null)
			throw new CamelExecutionException("failed", exchange, exchange.getException());
		return exchange;
	}

	static Message out(Exchange exchange) {
		// A bean that changes the in message in place leaves no out message, so the in message is
		// the result.
		return exchange.hasOut() ? exchange.getOut() : exchange.getIn();
	}

	static Document outDoc(Exchange exchange) throws Exception {
		return XMLHelper.parse(out(exchange).getBody(String.class));
	}

	static String index(String xml) throws Exception {
		return TestData.index(store, xml);
	}

	static String storeImage(int width, int height) throws Exception {
		// A JPEG of the given size with the test EXIF tags, stored as a resource of the test
		// collection; returns the resource id.
		File jpeg = TestData.makeJpeg(File.createTempFile("plugin", ".jpg"), width, height);
		try (InputStream is = new FileInputStream(jpeg)) {
			return store.storeResource(store.createMetaDataDocument("photo.jpg"), is, false);
		}
	}

	@Test
	public void traceDispatcherSetsDestination() {
		String trace = "<trace " + NS + "><oml:context context:what.action='%s'/></trace>";
		// The action in context:what.action picks the destination header: a story save and a story
		// tag addition go to different frontend topics, and an unmatched action gives an empty
		// string.
		assertEquals("activemq:topic:frontend.story.save",
				out(send("bean:traceDispatcher", String.format(trace, "trace.story.save"))).getHeader("destination"));
		assertEquals("activemq:topic:frontend.story.changed",
				out(send("bean:traceDispatcher", String.format(trace, "trace.story.tag.add"))).getHeader("destination"));
		assertEquals("", out(send("bean:traceDispatcher", String.format(trace, "trace.other"))).getHeader("destination"));
	}

	@Test
	public void storyTagInferrerSuggestsTags() throws Exception {
		// A memory reference with two locations separated by two spaces, one person and no events,
		// as the context of adding a memory to story1.
		String context = "<in " + NS + "><oml:context context:what.collection='alice' context:what.action='trace.story.memory.add' "
				+ "context:what.subject='story1'><context:object><oml:reference oml:ref='m1' oml:category='%s' "
				+ "memory:locations='paris  lyon' memory:people='bob' memory:events=''/></context:object></oml:context></in>";
		Document memory = outDoc(send("bean:storyTagInferrer",
				String.format(context, "http://109lab.com/ns/categories/content/memory")));
		NodeList suggestions = memory.getElementsByTagNameNS(OML, "object");
		// Three suggestion objects are expected; the first, for locations, copies the story as
		// what.subject and lists two references with merge-action add.
		assertEquals(3, suggestions.getLength());
		Element locations = (Element) suggestions.item(0);
		assertEquals("http://velravel.org/ns/Categories/locations", locations.getAttributeNS(SUGGEST, "tag-type"));
		assertEquals("story1", locations.getAttributeNS(CTX, "what.subject"));
		Element tags = (Element) locations.getElementsByTagNameNS(SUGGEST, "memory-tags").item(0);
		assertEquals("add", tags.getAttribute("merge-action"));
		assertEquals(2, tags.getElementsByTagNameNS(OML, "reference").getLength());
		// When the reference is a person instead of a memory, one suggestion comes back, naming
		// the reference as the story tag.
		Document tag = outDoc(send("bean:storyTagInferrer", String.format(context, "http://velravel.org/ns/Categories/people")));
		assertEquals(1, tag.getElementsByTagNameNS(OML, "object").getLength());
		assertEquals("m1", ((Element) tag.getElementsByTagNameNS(SUGGEST, "story-tag").item(0)).getAttributeNS(OML, "ref"));
	}

	@Test
	public void storyDateInferrerPassesTheStoryOn() {
		// The date inferrer returns the story body unchanged here.
		assertEquals("<story/>", out(send("bean:storyDateInferrer", "<story/>")).getBody(String.class));
	}

	/**
	 * One suggestion object for the story, marked as coming from the tag inferrer, with a single
	 * people candidate.
	 */
	static String suggestion(String story, String candidate) {
		return "<oml:object-list " + NS + "><oml:object oml:category='" + SUGGEST + "' context:what.subject='" + story
				+ "' context:who.agent='org.velravel.agent.StoryTagInferrerBean' suggest:tag-type='people'>"
				+ "<suggest:candidates><oml:reference oml:ref='" + candidate + "'/></suggest:candidates></oml:object></oml:object-list>";
	}

	@Test
	public void suggestionAccumulatorPublishesMergedSuggestionsOnce() throws Exception {
		Connection connection = new ActiveMQConnectionFactory("vm://localhost").createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// the program's route stores what arrives there: the test reads it instead
		camel.stopRoute("objectProcess");
		// The consumer is opened after the route is stopped, so it is the only reader of the
		// queue.
		MessageConsumer consumer = session.createConsumer(session.createQueue("frontend.object.process"));
		// Two suggestions for the same story sent in separate exchanges are expected to come out
		// as one message holding both objects.
		send("bean:suggestionAccumulator", suggestion("story2", "bob"));
		send("bean:suggestionAccumulator", suggestion("story2", "carol"));
		TextMessage merged = (TextMessage) consumer.receive(20000);
		assertEquals(collection, merged.getStringProperty("collection"));
		Document doc = XMLHelper.parse(merged.getText());
		assertEquals(2, doc.getElementsByTagNameNS(OML, "object").getLength());
		// No second publication within 7 seconds: the accumulated suggestions are sent once.
		assertNull(consumer.receive(7000));
		connection.close();
		camel.startRoute("objectProcess");
	}

	@Test
	public void suggestionMergerAppendsTheStoredSuggestion() throws Exception {
		// Stored as a standalone object: the list wrapper is stripped and its namespace
		// declarations moved onto the object, which would otherwise use undeclared prefixes and
		// fail to parse.
		String stored = index(suggestion("story3", "dave").replaceAll("</?oml:object-list[^>]*>", "")
				.replace("<oml:object ", "<oml:object " + NS));
		// The merger returns the incoming suggestion first and the stored one for the same story
		// second, identified by its store-id.
		Document merged = outDoc(send("bean:suggestionMerger", suggestion("story3", "erin")));
		NodeList objects = merged.getElementsByTagNameNS(OML, "object");
		assertEquals(2, objects.getLength());
		assertEquals(stored, ((Element) objects.item(1)).getAttributeNS(OML, "store-id"));
	}

	@Test
	public void referenceLoaderLoadsMemories() throws Exception {
		String memory = index("<oml:object " + NS + "oml:category='memory' oml:title='beach'/>");
		// The reference inside memories is expected to be replaced by the loaded object, so no
		// reference remains there.
		Document loaded = outDoc(send("bean:referenceLoader", "<oml:object-list " + NS + "><oml:object><oml:memories>"
				+ "<oml:reference oml:ref='" + memory + "'/></oml:memories></oml:object></oml:object-list>"));
		Element memories = (Element) loaded.getElementsByTagNameNS(OML, "memories").item(0);
		Element object = (Element) memories.getElementsByTagNameNS(OML, "object").item(0);
		assertEquals("beach", object.getAttributeNS(OML, "title"));
		assertEquals(0, memories.getElementsByTagNameNS(OML, "reference").getLength());
	}

	@Test
	public void taskSearchFindsDueUnstartedTasksByPriority() throws Exception {
		// Dates one hour before and one hour after now, in the date format from Misc.
		String past = Misc.formatDate(new Date(System.currentTimeMillis() - 3600000));
		String future = Misc.formatDate(new Date(System.currentTimeMillis() + 3600000));
		String task = "<oml:object " + NS + "oml:category='task' oml:title='%s' task:started='%s' task:next-run='%s' task:priority='%s'/>";
		// Four tasks: two due and unstarted, one already started and one due in the future; only
		// the first two are expected, priority 10 before 2.
		index(String.format(task, "low", "", past, "2"));
		index(String.format(task, "high", "", past, "10"));
		index(String.format(task, "started", past, past, "50"));
		index(String.format(task, "later", "", future, "60"));
		NodeList found = outDoc(send("bean:taskSearch", "")).getElementsByTagNameNS(OML, "object");
		assertEquals(2, found.getLength());
		assertEquals("high", ((Element) found.item(0)).getAttributeNS(OML, "title"));
		assertEquals("low", ((Element) found.item(1)).getAttributeNS(OML, "title"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void xmlSplitBeanSplitsObjects() throws Exception {
		// splitMessage returns a list of messages, one per object, each with the original
		// collection header and its object as the body.
		List<Message> parts = (List<Message>) out(send("bean:xmlSplit?method=splitMessage",
				"<oml:object-list " + NS + "><oml:object oml:title='a'/><oml:object oml:title='b'/></oml:object-list>")).getBody();
		assertEquals(2, parts.size());
		assertEquals(collection, parts.get(1).getHeader("collection"));
		assertEquals("b", XMLHelper.parse((String) parts.get(1).getBody()).getDocumentElement().getAttributeNS(OML, "title"));
	}

	@Test
	public void objectLockerCountsLocks() {
		// Locks on o1 are counted: two acquisitions allow two releases, and a third release fails
		// with InvalidLockException as the cause.
		send("bean:objectLocker?method=acquireLock", "me", "objectId", "o1");
		send("bean:objectLocker?method=acquireLock", "you", "objectId", "o1");
		send("bean:objectLocker?method=releaseLock", "", "objectId", "o1");
		send("bean:objectLocker?method=releaseLock", "", "objectId", "o1");
		try {
			send("bean:objectLocker?method=releaseLock", "", "objectId", "o1");
			fail("a released lock was released again");
		} catch (CamelExecutionException e) {
			assertTrue(e.getCause() instanceof InvalidLockException);
		}
	}

	@Test
	public void profilerTimesTheSteps() throws Exception {
		Exchange exchange = send("bean:profiler?method=start", "body");
		// start leaves a StopWatch in the profiler header, which the later calls receive by
		// copying the previous message.
		assertTrue(out(exchange).getHeader("com.109lab.profiler.data") instanceof StopWatch);
		for (String method : new String[] { "process", "end" }) {
			final Message previous = out(exchange);
			// Each step gets a fresh exchange whose in message copies the previous result, headers
			// and body, the way consecutive route steps would pass them.
			exchange = template.send("bean:profiler?method=" + method, ExchangePattern.InOut, e -> e.getIn().copyFrom(previous));
			assertNull(exchange.getException());
		}
		assertEquals("body", out(exchange).getBody());
	}

	@Test
	public void notificationCollectorCollectsWithinTimeout() throws Exception {
		// Two notes wait on the seda endpoint before the collector is called; the headers give it
		// the endpoint and a 2000 ms timeout, and it wraps what it collected in an aggregated
		// root.
		template.sendBody("seda:notes", "<note " + NS + ">one</note>");
		template.sendBody("seda:notes", "<note " + NS + ">two</note>");
		Document collected = outDoc(send("bean:notificationCollector", "", "endpoint", "seda:notes", "timeout", "2000"));
		assertEquals("aggregated", collected.getDocumentElement().getLocalName());
		assertEquals(2, collected.getElementsByTagName("note").getLength());
	}

	@Test
	public void randomDelayWaitsAboutTwoSeconds() {
		long start = System.currentTimeMillis();
		send("bean:randomDelay", "");
		long waited = System.currentTimeMillis() - start;
		// randomDelay is expected to wait about two seconds; the window of 1700 to 2600 ms leaves
		// room for scheduling.
		assertTrue("waited " + waited, waited >= 1700 && waited < 2600);
	}

	@Test
	public void serializerWritesXml() throws Exception {
		Document doc = XMLHelper.parse("<a><b>c</b></a>");
		String text = out(send("bean:serializer", doc)).getBody(String.class);
		// endsWith so a leading XML declaration, if written, does not matter.
		assertTrue(text, text.endsWith("<a><b>c</b></a>"));
	}

	@Test
	public void performanceLoggerLogsCompletedExchanges() {
		final StringBuilder logged = new StringBuilder();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.append(event.getRenderedMessage()).append('\n');
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		// The logger's level is set to INFO so the performance messages pass; the appender is
		// removed in finally so later tests do not write into it.
		Logger logger = Logger.getLogger(ExchangePerformanceLogger.class);
		logger.setLevel(Level.INFO);
		logger.addAppender(appender);
		try {
			send("bean:storyDateInferrer", "<story/>");
		} finally {
			logger.removeAppender(appender);
		}
		// (?s) lets .* cross the newlines the appender adds between messages.
		assertTrue(logged.toString(), logged.toString().matches("(?s).*Exchange finished after \\d+ ms.*"));
		assertTrue(logged.toString(), logged.toString().contains("to: {bean://storyDateInferrer}"));
	}

	@Test
	public void extractViewerEmailsOfNotifiedViewers() {
		Message result = out(send("bean:extractViewerEmails", "<oml:object " + NS + "oml:store-id='s1' oml:title='Holidays' "
				+ "dc:modified='2012-01-01' dc:creator='me@example.org'><story:viewers>"
				+ "<oml:reference oml:ref='p1' person:email='a@example.org' story:notified='2012-01-01'/>"
				+ "<oml:reference oml:ref='p2' person:email='b@example.org' story:notified='2011-01-01'/>"
				+ "<oml:reference oml:ref='p3' person:email='c@example.org' story:notified='2012-01-01'/>"
				+ "</story:viewers></oml:object>"));
		// Only viewers p1 and p3, notified on the story's dc:modified date, are expected; p2 was
		// notified a year earlier. Addresses are joined with a comma and a space, and ids are
		// quoted.
		assertEquals("a@example.org, c@example.org", result.getHeader("to"));
		assertEquals("\"p1\", \"p3\"", result.getHeader("viewers"));
		// The sender, subject and story id come from dc:creator, oml:title and oml:store-id.
		assertEquals("me@example.org", result.getHeader("from"));
		assertEquals("Holidays", result.getHeader("subject"));
		assertEquals("s1", result.getHeader("storyId"));
	}

	@Test
	public void userNotificationBuilderMakesJson() {
		String json = out(send("bean:userNotificationBuilder", "<oml:object-list " + NS + "><oml:object oml:store-id='s9' "
				+ "oml:category='story'/></oml:object-list>", "context.what.action", "trace.story.save")).getBody(String.class);
		// The action comes from the context.what.action header and the object from the store-id,
		// and the short category story is expected expanded to its full namespace.
		assertTrue(json, json.contains("\"action\": \"trace.story.save\""));
		assertTrue(json, json.contains("\"object\": \"s9\""));
		assertTrue(json, json.contains("\"category\": \"http://109lab.com/ns/categories/content/story\""));
	}

	static void addRoutes(RouteBuilder routes) throws Exception {
		// Routes added here stay in the shared context for the rest of the class.
		camel.addRoutes(routes);
	}

	@Test
	public void aggregationStrategiesInAnEnricher() throws Exception {
		addRoutes(new RouteBuilder() {
			public void configure() {
				// The resource route changes the collection header to other and replaces the body,
				// giving both strategies something to undo or merge.
				from("direct:resource").setHeader("collection", constant("other")).setBody(constant("<resource/>"));
				from("direct:restore").enrich("direct:resource", spring.getBean("restoreCollectionAggregation", AggregationStrategy.class));
				from("direct:merge").enrich("direct:resource", spring.getBean("xmlMergeAggregation", AggregationStrategy.class));
			}
		});
		// restoreCollectionAggregation sets collection back from originalCollection after
		// enrichment.
		assertEquals("alice", out(send("direct:restore", "<original/>", "originalCollection", "alice")).getHeader("collection"));
		Document merged = outDoc(send("direct:merge", "<original/>"));
		// xmlMergeAggregation puts the original and the enriched body under one aggregated root.
		assertEquals("aggregated", merged.getDocumentElement().getLocalName());
		assertEquals(1, merged.getElementsByTagName("original").getLength());
		assertEquals(1, merged.getElementsByTagName("resource").getLength());
		try {
			// An original body that is not well-formed XML must fail the exchange rather than pass
			// through unmerged.
			send("direct:merge", "<original>");
			fail("a body that does not parse was passed on unmerged");
		} catch (CamelExecutionException e) {
		}
	}

	@Test
	public void pdfGeneratorRendersXslFo() throws Exception {
		File pdf = new File("/srv/output/output.pdf");
		// The generator writes to a fixed file; the old one is deleted first so a leftover PDF
		// cannot satisfy the check.
		pdf.getParentFile().mkdirs();
		pdf.delete();
		send("bean:pdfGenerator", "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
				+ "<fo:simple-page-master master-name='A4' page-height='29.7cm' page-width='21cm'><fo:region-body/>"
				+ "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='A4'>"
				+ "<fo:flow flow-name='xsl-region-body'><fo:block>Hello</fo:block></fo:flow></fo:page-sequence></fo:root>");
		// ISO-8859-1 maps each byte to one character, so the binary file reads without decoding
		// errors and can be checked for the PDF signature.
		assertTrue(FileUtils.readFileToString(pdf, "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void thumbnailerMakesGroupMontages() throws Exception {
		StringBuilder references = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			// Two members, each with its own 80x60 stored thumbnail, referenced from one group.
			String thumbnail = storeImage(80, 60);
			String member = index("<oml:object " + NS + "oml:category='person' oml:thumbnail='" + thumbnail + "'/>");
			references.append("<oml:reference oml:ref='" + member + "'/>");
		}
		String group = "<oml:object-list " + NS + "><oml:object oml:category='http://velravel.org/ns/Categories/groups' "
				+ "oml:thumbnail='group-thumb'>" + references + "</oml:object></oml:object-list>";
		// The montage is stored under the group's oml:thumbnail id, with original.png as its
		// recorded original file name, and is expected 193 pixels wide.
		send("bean:thumbnailer", group);
		Element meta = store.lookupResourceMetaData("group-thumb").getDocument().getDocumentElement();
		assertEquals("original.png", meta.getAttributeNS("http://velravel.org/ns/201103/media/", "originalFilename"));
		File montage = new File(store.lookupResource("group-thumb").getPath());
		assertTrue(TestData.size(montage).startsWith("193x"));
	}

	@Test
	public void thumbnailerFillsTheSvgTemplate() throws Exception {
		// the group before it fails alone: its member's thumbnail was never stored
		String member = index("<oml:object " + NS + "oml:category='person' oml:thumbnail='never-stored'/>");
		// The list holds the failing group followed by a memory; the memory's thumbnail must still
		// be made from the SVG template.
		send("bean:thumbnailer", "<oml:object-list " + NS + "><oml:object oml:category='http://velravel.org/ns/Categories/groups' "
				+ "oml:thumbnail='broken-thumb'><oml:reference oml:ref='" + member + "'/></oml:object>"
				+ "<oml:object oml:category='http://109lab.com/ns/categories/content/memory' "
				+ "memory:type='first-steps' oml:title='First steps' dc:temporal='2011-07-14T10:20:30Z/2011-07-14T10:20:30Z' "
				+ "oml:thumbnail='svg-thumb'/></oml:object-list>");
		Document svg = XMLHelper.parse(store.lookupResource("svg-thumb"));
		NodeList texts = svg.getElementsByTagNameNS("http://www.w3.org/2000/svg", "text");
		// The second and third text elements get the title and the dc:temporal date as
		// day/month/two-digit year: 2011-07-14 gives 14/07/11.
		assertEquals("First steps", ((Element) texts.item(1)).getTextContent());
		assertEquals("14/07/11", ((Element) texts.item(2)).getTextContent());
	}

	@Test
	public void remoteImageListListsTheAuthorizedFolder() throws Exception {
		ConnectTest.startStandIn();
		try {
			// The connection test's endpoints go into system properties for the bean; they are
			// cleared in finally, and the local server is stopped there too.
			System.getProperties().putAll(ConnectTest.endpoints);
			OAuthResourceService dropbox = (OAuthResourceService) ResourceService.getService(
					Settings.wrapProperties(ConnectTest.endpoints), DropBoxService.SERVICE_PREFIX);
			// authorize returns the access token and secret, placed on an authorization object as
			// the bean reads them.
			String[] token = ConnectTest.authorize(dropbox);
			String authorization = "<oml:object " + NS + "xmlns:authorization='http://109lab.com/ns/categories/security/authorization' "
					+ "oml:store-id='auth1' authorization:service='" + DropBoxService.SERVICE_PREFIX + "'><authorization:token "
					+ "authorization:accessToken='" + token[0] + "' authorization:accessSecret='" + token[1] + "'/></oml:object>";
			// The location header names the remote folder; two entries are expected, the first at
			// /Photos/a.jpg.
			Document listing = outDoc(send("bean:remoteImageList", authorization, "location", "/Photos"));
			NodeList entries = listing.getElementsByTagName("entry");
			assertEquals(2, entries.getLength());
			assertEquals("/Photos/a.jpg", ((Element) entries.item(0)).getAttribute("path"));
		} finally {
			for (Object name : ConnectTest.endpoints.keySet())
				System.clearProperty((String) name);
			ConnectTest.stopStandIn();
		}
	}

	@Test
	public void thumbnailerFetchesYouTubeFrames() throws Exception {
		TestData.webServices();
		// A memory whose resource is a video link; its thumbnail is fetched over HTTP from the
		// local web services server.
		send("bean:thumbnailer", "<oml:object-list " + NS + "><oml:object oml:category='memory' oml:thumbnail='video-thumb'>"
				+ "<oml:resource oml:link='video://youtube.com/abc123'/></oml:object></oml:object-list>");
		File frame = store.lookupResource("video-thumb");
		// The frame is stored as 0.jpg, 480x360.
		assertEquals("0.jpg", frame.getName());
		assertEquals("480x360", TestData.size(frame));
	}

	@Test
	public void awsEmailSenderSendsThroughSes() throws Exception {
		TestData.webServices();
		// listFiles returns null when the directory cannot be listed, so the count below treats
		// null as zero.
		File[] before = TestData.mail.listFiles();
		String email = "<oml:message oml:type='email' email:to='%s' email:from='me@example.org' email:subject='%s'>"
				+ "<html><body><p>Hello %s</p></body></html></oml:message>";
		// Two messages, the second with an empty recipient; only one mail file is expected to
		// appear.
		send("bean:awsEmailSender", "<messages " + NS + "xmlns:email='http://velravel.org/ns/xemail'>"
				+ String.format(email, "bob@example.org", "For Bob", "Bob") + String.format(email, "", "For nobody", "nobody")
				+ "</messages>");
		File[] sent = TestData.mail.listFiles();
		assertEquals((before == null ? 0 : before.length) + 1, sent.length);
		javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(
				javax.mail.Session.getInstance(new Properties()), new FileInputStream(sent[sent.length - 1]));
		assertEquals("For Bob", message.getSubject());
		assertEquals("bob@example.org", message.getRecipients(javax.mail.Message.RecipientType.TO)[0].toString());
		assertTrue(message.getContentType().startsWith("text/html"));
		assertTrue(((String) message.getContent()).contains("<p>Hello Bob</p>"));
	}

	@Test
	public void uriResolverIncludesOverHttp() throws Exception {
		TestData.webServices();
		// Both stylesheets are served from the documents folder of the local web server; main.xsl
		// includes greeting.xsl by HTTP URL.
		FileUtils.writeStringToFile(new File(TestData.documents, "greeting.xsl"), "<xsl:stylesheet version='1.0' "
				+ "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template name='greet'>Hello <xsl:value-of select='/a'/>"
				+ "</xsl:template></xsl:stylesheet>", "UTF-8");
		FileUtils.writeStringToFile(new File(TestData.documents, "main.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:include href='http://documents.example/greeting.xsl'/><xsl:output method='text'/>"
				+ "<xsl:template match='/'><xsl:call-template name='greet'/></xsl:template></xsl:stylesheet>", "UTF-8");
		// #uriResolver names the resolver bean from the registry, which must resolve the HTTP
		// include; the text output gives Hello world.
		Object greeting = template.requestBody("xslt:http://documents.example/main.xsl?uriResolver=#uriResolver", "<a>world</a>");
		assertEquals("Hello world", camel.getTypeConverter().convertTo(String.class, greeting));
	}

	@Test
	public void makerSlipsActionsAfterRequirements() throws Exception {
		Maker maker = spring.getBean(Maker.class);
		Exchange shipped = template.send("direct:nowhere", ExchangePattern.InOnly, e -> e.getIn().setHeader("target.uri", "story/42.pdf"));
		// For a story PDF target, the configured rules give a slip of reference loading followed
		// by PDF generation.
		assertEquals("bean:referenceLoader,bean:pdfGenerator", maker.slip(shipped));
		File rules = File.createTempFile("makefile", ".xml");
		// Rules where page/N requires layout/N and album/X requires photos/X, which no rule makes.
		FileUtils.writeStringToFile(rules, "<mk:makefile xmlns:mk='http://rules.example/ns/maker'>"
				+ "<mk:rules target='page/(\\d+)'><mk:requires>layout/$1</mk:requires><mk:action>mock:page$1</mk:action></mk:rules>"
				+ "<mk:rules target='layout/(\\d+)'><mk:action>mock:layout$1</mk:action></mk:rules>"
				+ "<mk:rules target='album/(.+)'><mk:requires>photos/$1</mk:requires><mk:action>mock:album</mk:action></mk:rules>"
				+ "</mk:makefile>", "UTF-8");
		XMLRuleSet ruleSet = spring.getBean(XMLRuleSet.class);
		ruleSet.setRuleDocument(rules.toURI().toURL());
		// Targets that cannot be made go to this mock endpoint.
		maker.setUnmakeable("mock:unmakeable");
		addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:make").bean("maker", "slip");
			}
		});
		MockEndpoint layout = camel.getEndpoint("mock:layout7", MockEndpoint.class);
		MockEndpoint page = camel.getEndpoint("mock:page7", MockEndpoint.class);
		MockEndpoint unmakeable = camel.getEndpoint("mock:unmakeable", MockEndpoint.class);
		layout.expectedMessageCount(1);
		page.expectedMessageCount(1);
		unmakeable.expectedMessageCount(1);
		// page/7 should send one exchange to mock:layout7 and one to mock:page7; album/summer
		// needs photos/summer, which matches no rule, so one exchange reaches mock:unmakeable.
		template.sendBodyAndHeader("direct:make", "", "target.uri", "page/7");
		template.sendBodyAndHeader("direct:make", "", "target.uri", "album/summer");
		MockEndpoint.assertIsSatisfied(layout, page, unmakeable);
		// The layout exchange must have been created no later than the page exchange, checking
		// that requirements run before their action.
		assertTrue(layout.getExchanges().get(0).getProperty(Exchange.CREATED_TIMESTAMP, Date.class).getTime()
				<= page.getExchanges().get(0).getProperty(Exchange.CREATED_TIMESTAMP, Date.class).getTime());
	}
}
