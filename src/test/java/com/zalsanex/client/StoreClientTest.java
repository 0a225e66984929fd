/*
 * Runs StoreClient against a backend started in the same JVM. The listeners of the built web.xml
 * start in order on a servlet context that also carries ConnectTest's connector endpoints, and one
 * JMS connection to that context's broker URL feeds a shared client. startBackend stores a picture
 * named beach and a movie named mountain in a per-run collection, and the search and load tests
 * rely on exactly these two. Media tests use a second collection and poll until the agents have
 * written resources; the last tests cover the weather agent and a search that times out.
 */
package com.zalsanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ReadListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.BlobMessage;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.server.AgentManager;
import org.velravel.server.BrokerManager;
import org.velravel.server.ListenersTest;
import org.velravel.server.RouteManager;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.util.Settings;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zalsanex.connect.ConnectTest;
import com.zalsanex.connect.OAuthResourceService;
import com.zalsanex.connect.ResourceService;
import com.zalsanex.connect.dropbox.DropBoxService;

/**
 * StoreClient against the backend that web.xml's listeners start.
 */
public class StoreClientTest {

	static final String OML = "http://velravel.org/ns/200905/VelraVel";
	static final String MEMORY = "http://109lab.com/ns/categories/content/memory";
	static final String AUTHORIZATION = "http://109lab.com/ns/categories/security/authorization";
	/**
	 * String.format fills in the type and then the name, so { "picture", "beach" } gives
	 * memory:type='picture' and oml:name='beach'.
	 */
	static final String OBJECT = "<oml:object xmlns:oml='" + OML + "' xmlns:memory='" + MEMORY
			+ "' oml:category='memory' memory:type='%s' oml:name='%s'/>";

	static ServletContextEvent event;
	/**
	 * Started in this order and destroyed in reverse order by stopBackend, so the broker comes up
	 * first and goes down last.
	 */
	static ServletContextListener[] listeners = { new BrokerManager(), new RouteManager(), new AgentManager() };
	static Connection connection;
	static StoreClient client;
	/**
	 * The millisecond suffix gives each run a fresh collection, and the hit counts of 2 below
	 * assume it holds only the objects stored in startBackend.
	 */
	static String collection = "client" + System.currentTimeMillis();
	/** media saved there make memories (MediaStorageAgent, Media2MemoryAgent, ...): kept apart from the searches */
	static String media = "media" + System.currentTimeMillis();

	@BeforeClass
	public static void startBackend() throws Exception {
		// MediaStorageAgent's connectors go to the OAuth service stand-in
		ConnectTest.startStandIn();
		// Flattens the endpoint properties into alternating name and value strings, which become
		// extra parameters of the servlet context.
		List<String> extra = new ArrayList<String>();
		for (String name : ConnectTest.endpoints.stringPropertyNames())
			Collections.addAll(extra, name, ConnectTest.endpoints.getProperty(name));
		ServletContext context = ListenersTest.servletContext(new File("target/webxml/web.xml"), extra.toArray(new String[0]));
		event = new ServletContextEvent(context);
		for (ServletContextListener listener : listeners)
			listener.contextInitialized(event);
		connection = new ActiveMQConnectionFactory(context.getInitParameter("org.apache.activemq.brokerURL"))
				.createConnection();
		// Empty properties mean the client gets no queue or timeout settings of its own, unlike
		// the client in searchWithoutBackendTimesOut.
		client = new StoreClient(connection, Settings.wrapProperties(new Properties()));
		// two objects, stored synchronously
		for (String[] memory : new String[][] { { "picture", "beach" }, { "movie", "mountain" } }) {
			StoreMessage message = client.prepareObjectStoreMessage();
			message.setCollection(collection);
			message.transferContent(String.format(OBJECT, memory[0], memory[1]));
			// The reply goes to a writer that nobody reads; only the stored objects matter to the
			// later tests.
			client.doSendObject("memory", message, new PrintWriter(new StringWriter()), true);
		}
	}

	@AfterClass
	public static void stopBackend() {
		// The OAuthServiceStandIn stops first and the client closes before the listeners, so its
		// connection is gone before the broker shuts down.
		ConnectTest.stopStandIn();
		client.close();
		for (int i = listeners.length - 1; i >= 0; i--)
			listeners[i].contextDestroyed(event);
		if (StoreBackendFactory.getFactory() != null)
			StoreBackendFactory.getFactory().destroy();
	}

	/**
	 * Asserts the hit count that doObjectSearch returns, then parses the written list and returns
	 * its oml:object elements. The two numbers can differ: with paging, 2 hits can yield a single
	 * element.
	 */
	static NodeList search(StoreMessage message, int expectedHits) throws Exception {
		StringWriter result = new StringWriter();
		assertEquals(expectedHits, client.doObjectSearch(message, new PrintWriter(result)));
		return XMLHelper.parse(result.toString()).getElementsByTagNameNS(OML, "object");
	}

	static StoreMessage searchMessage(String search) throws Exception {
		StoreMessage message = client.prepareObjectSearchMessage();
		message.setCollection(collection);
		// With no search body the request matches everything in the collection.
		if (search != null)
			message.transferContent("<oml:search xmlns:oml='" + OML + "' xmlns:memory='" + MEMORY + "'>" + search + "</oml:search>");
		return message;
	}

	static String name(NodeList objects, int i) {
		return ((Element) objects.item(i)).getAttributeNS(OML, "name");
	}

	@Test
	public void searchesByCategoryQueryAndFilterWithPaging() throws Exception {
		StringWriter listed = new StringWriter();
		assertEquals(2, client.doListObjects(MEMORY, searchMessage(null), new PrintWriter(listed)));
		NodeList query = search(searchMessage("<oml:query oml:field='oml:name'>mountain</oml:query>"), 1);
		assertEquals("mountain", name(query, 0));
		NodeList filter = search(searchMessage("<oml:filter oml:field='memory:type'><oml:value>picture</oml:value></oml:filter>"), 1);
		assertEquals("beach", name(filter, 0));
		// With one object per page, page 2 holds the second of the 2 hits, so the count stays 2
		// while the page has one element.
		StoreMessage paged = searchMessage(null);
		paged.setPageSize(1);
		paged.setPage(2);
		assertEquals(1, search(paged, 2).getLength());
	}

	@Test
	public void loadsOneObjectByStoreId() throws Exception {
		NodeList all = search(searchMessage(null), 2);
		// The second object's store-id drives both loads: doLoadObject writes a list holding only
		// that object, and getObject returns it as an XMLObject.
		String storeId = ((Element) all.item(1)).getAttributeNS(OML, "store-id");
		StringWriter loaded = new StringWriter();
		client.doLoadObject(storeId, MEMORY, searchMessage(null), new PrintWriter(loaded));
		NodeList one = XMLHelper.parse(loaded.toString()).getElementsByTagNameNS(OML, "object");
		assertEquals(1, one.getLength());
		assertEquals(name(all, 1), name(one, 0));
		XMLObject object = client.getObject(storeId, MEMORY, collection);
		assertEquals(storeId, object.findValue(new org.velravel.ns.NamespaceHelper(), "//oml:object/@oml:store-id"));
	}

	@Test
	public void loadsMediaResized() throws Exception {
		StoreCollectionBackend store = StoreBackendFactory.getFactory().getCollectionStore(collection);
		File jpeg = TestData.makeJpeg(File.createTempFile("client", ".jpg"), 120, 80);
		String id;
		try (InputStream is = new FileInputStream(jpeg)) {
			// The 120 by 80 image is stored directly through the backend, not through the client,
			// so this test covers only doLoadMedia.
			id = store.storeResource(store.createMetaDataDocument("photo.jpg"), is, false);
		}
		Message request = client.createTextMessage();
		request.setStringProperty("collection", collection);
		request.setStringProperty("resourceId", id);
		request.setStringProperty("resourceSize", "small");
		request.setStringProperty("resourceFormat", "image/png");
		File loaded = File.createTempFile("loaded", ".png");
		client.doLoadMedia(request, loaded);
		// The expected 144x96 keeps the source's 3:2 ratio of 120 to 80.
		assertEquals("144x96", TestData.size(loaded));
	}

	@Test
	public void preparesTheUploadOfASmallMultipartFile() throws Exception {
		String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n\r\nsmall\r\n--b--\r\n";
		final InputStream content = new ByteArrayInputStream(body.getBytes("UTF-8"));
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getMethod", "POST");
		answers.put("getContentType", "multipart/form-data; boundary=b");
		// The body is ASCII, so its length in characters equals its length in bytes.
		answers.put("getContentLength", body.length());
		answers.put("getInputStream", new ServletInputStream() {
			public int read() throws IOException {
				return content.read();
			}

			// isFinished always answers false, and the end of the body shows only as read
			// returning -1, as ByteArrayInputStream does.
			public boolean isFinished() {
				return false;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		});
		StoreMessage upload = client.prepareMediaUploadMessage(FrontEndTest.fake(HttpServletRequest.class, answers), "note.txt");
		// The part's content is written to the system temporary directory under the name the
		// message carries in CamelFileName; only the content "small" should be in it.
		File uploaded = new File(System.getProperty("java.io.tmpdir"), upload.getTextMessage().getStringProperty("CamelFileName"));
		assertEquals("small", FileUtils.readFileToString(uploaded, "UTF-8"));
	}

	/**
	 * Polls the media collection up to 100 times, 100 ms apart (about 10 seconds), and treats
	 * StoreException as "not stored yet". The final lookup lets the exception through, so a
	 * resource that never appears fails the test.
	 */
	static File waitForResource(String id) throws Exception {
		StoreCollectionBackend store = StoreBackendFactory.getFactory().getCollectionStore(media);
		for (int i = 0; i < 100; i++) {
			try {
				return store.lookupResource(id);
			} catch (StoreException e) {
				Thread.sleep(100);
			}
		}
		return store.lookupResource(id);
	}

	@Test
	public void savesMediaThenLoadsItResized() throws Exception {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		BlobMessage blob = ((ActiveMQSession) session).createBlobMessage(TestData.makeJpeg(File.createTempFile("save", ".jpg"), 120, 80));
		blob.setStringProperty("collection", media);
		blob.setStringProperty("filename", "saved.jpg");
		// Saving is asynchronous, so the test waits for the stored file, which keeps the filename
		// saved.jpg.
		client.doSaveMedia("saved-1", new StoreMessageWrapper(blob));
		assertEquals("saved.jpg", waitForResource("saved-1").getName());
		Message request = client.createTextMessage();
		request.setStringProperty("collection", media);
		request.setStringProperty("resourceId", "saved-1");
		// The size is given as width x height here, and the loaded JPEG must come back at exactly
		// 60x40.
		request.setStringProperty("resourceSize", "60x40");
		request.setStringProperty("resourceFormat", "image/jpeg");
		File loaded = File.createTempFile("loaded", ".jpg");
		client.doLoadMedia(request, loaded);
		assertEquals("60x40", TestData.size(loaded));
	}

	@Test
	public void savesMediaFetchedFromDropbox() throws Exception {
		OAuthResourceService dropbox = (OAuthResourceService) ResourceService.getService(
				Settings.wrapProperties(ConnectTest.endpoints), DropBoxService.SERVICE_PREFIX);
		// Gets a Dropbox access token and secret, then stores them in an authorization object
		// whose store-id, auth1, the resource id below refers to.
		String[] token = ConnectTest.authorize(dropbox);
		StoreMessage authorization = client.prepareObjectStoreMessage();
		authorization.setCollection(media);
		authorization.transferContent("<oml:object xmlns:oml='" + OML + "' xmlns:authorization='" + AUTHORIZATION + "' "
				+ "oml:category='" + AUTHORIZATION + "' oml:store-id='auth1' authorization:service='" + DropBoxService.SERVICE_PREFIX
				+ "'><authorization:token authorization:accessToken='" + token[0] + "' authorization:accessSecret='" + token[1]
				+ "'/></oml:object>");
		client.doSendObject(AUTHORIZATION, authorization, new PrintWriter(new StringWriter()), true);
		Message transfer = client.createTextMessage();
		((javax.jms.TextMessage) transfer).setText("<oml:resource xmlns:oml='" + OML + "' oml:id='dropbox://auth1/Photos/a.jpg'/>");
		transfer.setStringProperty("collection", media);
		transfer.setStringProperty("filename", "a.jpg");
		client.doSaveMedia("from-dropbox", new StoreMessageWrapper((javax.jms.TextMessage) transfer));
		assertEquals("40x30", TestData.size(waitForResource("from-dropbox")));
	}

	@Test
	public void weatherAgentSuggestsTheWeatherOfTheStoryDay() throws Exception {
		TestData.webServices();
		String weather = "weather" + System.currentTimeMillis();
		StringBuilder references = new StringBuilder();
		// Two memory times on the same day. Each store-id is m followed by the time string's
		// hashCode, computed the same way for its reference, so the story points at both memories.
		for (String time : new String[] { "2011-07-14T10:20:30Z", "2011-07-14T15:50:00Z" }) {
			StoreMessage memory = client.prepareObjectStoreMessage();
			memory.setCollection(weather);
			memory.transferContent("<oml:object xmlns:oml='" + OML + "' xmlns:dc='http://purl.org/dc/terms' oml:category='"
					+ MEMORY + "' oml:store-id='m" + time.hashCode() + "' dc:temporal='" + time + "/" + time + "'/>");
			client.doSendObject("memory", memory, new PrintWriter(new StringWriter()), true);
			references.append("<oml:reference oml:ref='m" + time.hashCode() + "'/>");
		}
		StoreMessage story = client.prepareObjectStoreMessage();
		story.setCollection(weather);
		story.transferContent("<oml:object xmlns:oml='" + OML + "' oml:category='http://109lab.com/ns/categories/content/story' "
				+ "oml:store-id='story1'>" + references + "</oml:object>");
		client.doSendObject("story", story, new PrintWriter(new StringWriter()), true);
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The same trigger goes twice to the weather agent's queue.
		for (int sent = 0; sent < 2; sent++) {
			javax.jms.Message trigger = session.createMessage();
			trigger.setStringProperty("message", "<story story-id='story1' collection='" + weather + "'/>");
			session.createProducer(session.createQueue("backend.agent.weather")).send(trigger);
			// the first trigger makes a suggestion; the second finds it already made, and adds none
			for (int i = 0; i < (sent == 0 ? 100 : 20) && (sent == 1 || search(weather).getLength() == 0); i++)
				Thread.sleep(100);
			// After the first trigger the wait ends once a suggestion appears, after at most 100
			// sleeps of 100 ms. After the second, the condition sent == 1 keeps the loop running
			// for all 20 sleeps (2 seconds) before the test checks that there is still only one
			// suggestion.
			assertEquals(1, search(weather).getLength());
		}
		// The suggestion's store-id leads to its file in the store, which the test parses directly
		// instead of loading it through the client.
		File suggestionFile = new File(StoreBackendFactory.getFactory().getCollectionStore(weather).lookupObjectFile(
				((Element) search(weather).item(0)).getAttributeNS(OML, "store-id")).getPath());
		Document suggestion = XMLHelper.parse(suggestionFile);
		NodeList observations = suggestion.getElementsByTagNameNS("http://velravel.org/ns/vocab/weather", "weather");
		assertEquals(2, observations.getLength());
		// The first observation belongs to the earlier memory time and reports the hour as 10:00
		// AM. The temperature must look like "21 °C": digits, then non-word characters, then C.
		Element morning = (Element) observations.item(0);
		assertEquals("10:00 AM", morning.getAttributeNS("http://velravel.org/ns/vocab/weather", "time"));
		assertTrue(morning.getAttributeNS("http://velravel.org/ns/vocab/weather", "temperature").matches("-?\\d+\\W+C"));
		assertTrue(!morning.getAttributeNS("http://velravel.org/ns/vocab/weather", "conditions").isEmpty());
	}

	/**
	 * Searches a collection for objects whose suggest:agent field is weather. Unlike
	 * search(StoreMessage, int) it asserts no hit count, so the polling loop can call it before
	 * anything exists.
	 */
	static NodeList search(String inCollection) throws Exception {
		StoreMessage search = client.prepareObjectSearchMessage();
		search.setCollection(inCollection);
		search.transferContent("<oml:search xmlns:oml='" + OML + "' xmlns:suggest='http://109lab.com/ns/categories/suggestions'>"
				+ "<oml:filter oml:field='suggest:agent'><oml:value>weather</oml:value></oml:filter></oml:search>");
		StringWriter found = new StringWriter();
		client.doObjectSearch(search, new PrintWriter(found));
		return XMLHelper.parse(found.toString()).getElementsByTagNameNS(OML, "object");
	}

	@Test
	public void searchWithoutBackendTimesOut() throws Exception {
		Properties props = new Properties();
		// Nothing consumes this queue, so with a 500 ms timeout the search waits and then gives
		// up.
		props.setProperty(StoreClient.OBJECT_SEARCH_PUBLISHER_QUEUE_PARAM, "nobody.listens");
		props.setProperty(StoreClient.TIMEOUT_PARAM, "500");
		Connection other = new ActiveMQConnectionFactory("vm://localhost").createConnection();
		StoreClient lonely = new StoreClient(other, Settings.wrapProperties(props));
		StringWriter result = new StringWriter();
		lonely.doObjectSearch(lonely.prepareObjectSearchMessage(), new PrintWriter(result));
		lonely.close();
		// The timeout does not surface as an exception but as an error document written to the
		// output, carrying the Timeout errorId.
		Document error = XMLHelper.parse(result.toString());
		assertEquals("error", error.getDocumentElement().getLocalName());
		assertEquals("org.velravel.errors.Timeout", error.getDocumentElement().getAttributeNS(OML, "errorId"));
	}
}
