/*
 * Starts one agent per test against an in-memory broker and a store factory on a temporary
 * directory. Each test sends the agent a JMS message and checks the reply, the message it
 * publishes on its output queue, or the store afterwards. setUp starts the broker before anything
 * connects, because the URL forbids the vm transport from creating one, then opens the collection
 * store and a session shared by the helpers. start gives the agent its queues through properties
 * keyed by its class name and records it, so tearDown stops every agent before the connection,
 * broker and factory go away. Agents work asynchronously, so checks wait with 20-second receives
 * or 100 ms polling loops.
 */
package org.velravel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.BlobMessage;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.messages.MessageFactory;
import org.velravel.messages.Publisher;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.util.Settings;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;

/**
 * Each agent started as AgentManager starts it, against an embedded broker and a store factory.
 */
public class AgentsTest {

	/**
	 * create=false makes the vm transport connect only to the broker setUp starts; the blob upload
	 * URL is where blob message content is written for transfer.
	 */
	static final String URL = "vm://agents?create=false&jms.blobTransferPolicy.uploadUrl=file:///tmp/activemq/upload";
	static final String OML = "http://velravel.org/ns/200905/VelraVel";
	/**
	 * Namespace declarations ending in a space, so callers can append attributes directly after
	 * it.
	 */
	static final String NS = "xmlns:oml='" + OML + "' xmlns:memory='http://109lab.com/ns/categories/content/memory' ";

	File dir;
	BrokerService broker;
	StoreBackendFactory factory;
	StoreCollectionBackend store;
	Connection connection;
	Session session;
	/**
	 * Agents started through start, stopped in tearDown in the order they were started.
	 */
	List<AbstractAgent> agents = new ArrayList<AbstractAgent>();

	@Before
	public void setUp() throws Exception {
		dir = TestData.tempDir();
		broker = new BrokerService();
		broker.setBrokerName("agents");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		factory = TestData.newFactory(dir);
		store = factory.getCollectionStore("alice");
		connection = new ActiveMQConnectionFactory(URL).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@After
	public void tearDown() throws Exception {
		// Teardown runs in reverse of setUp: agents first, while the broker they listen on is
		// still up.
		for (AbstractAgent agent : agents)
			agent.stop();
		connection.close();
		broker.stop();
		factory.destroy();
		FileUtils.deleteQuietly(dir);
	}

	<A extends AbstractAgent> A start(A agent, String in, String out) throws Exception {
		// Property keys are prefixed with the agent's canonical class name, e.g. FileWalkerAgent
		// reads org.velravel.agent.FileWalkerAgent.in-queue.
		String name = agent.getClass().getCanonicalName();
		Properties props = new Properties();
		props.setProperty("org.apache.activemq.brokerURL", URL);
		props.setProperty("com.zalsanex.store.dataDirectory", dir.getAbsolutePath());
		props.setProperty(name + ".in-queue", in);
		// Agents that only reply or write to the store get no out-queue property.
		if (out != null)
			props.setProperty(name + ".out-queue", out);
		agent.init(Settings.wrapProperties(props));
		agent.start();
		agents.add(agent);
		return agent;
	}

	Message request(String queue, Message message) throws Exception {
		Publisher publisher = new Publisher(session, queue);
		// sendWithReply waits up to 20 seconds for the agent's reply.
		publisher.setTimeout(20000);
		return publisher.sendWithReply(message);
	}

	TextMessage text(String text) throws Exception {
		TextMessage message = session.createTextMessage(text);
		// Agents read the collection property to choose the store; it names the collection setUp
		// opened.
		message.setStringProperty("collection", "alice");
		return message;
	}

	Element received(MessageConsumer consumer) throws Exception {
		Message message = consumer.receive(20000);
		// A missing message fails with a readable message instead of a NullPointerException in the
		// parsing below.
		assertNotNull("nothing published", message);
		return MessageFactory.getContentAsDocument(message).getDocumentElement();
	}

	String index(String xml) throws Exception {
		return TestData.index(store, xml);
	}

	String storeJpeg() throws Exception {
		// The JPEG carries the EXIF date and GPS tags TestData writes, which the enrichment and
		// retrieval tests rely on.
		File jpeg = TestData.makeJpeg(new File(dir, "photo.jpg"), 120, 80);
		try (InputStream is = new FileInputStream(jpeg)) {
			return store.storeResource(store.createMetaDataDocument("photo.jpg"), is, false);
		}
	}

	@Test
	public void fileWalkerPublishesImagesAndXml() throws Exception {
		File walked = new File(dir, "walked");
		walked.mkdirs();
		TestData.makeJpeg(new File(walked, "Bob's.jpg"), 10, 10);
		FileUtils.writeStringToFile(new File(walked, "b.xml"), "<oml:object " + NS + "oml:category='memory'/>", "UTF-8");
		start(new FileWalkerAgent(), "walk", "walked");
		MessageConsumer out = session.createConsumer(session.createQueue("walked"));
		session.createProducer(session.createQueue("walk")).send(MessageFactory.makeFileMessage(session, walked));
		Set<String> categories = new HashSet<String>();
		// Two files give two published objects in no fixed order, so categories are gathered in a
		// set; the apostrophe in the image name checks that the path reaches the img src
		// unaltered.
		for (int i = 0; i < 2; i++) {
			Element object = received(out);
			categories.add(object.getAttributeNS(OML, "category"));
			if ("img".equals(object.getAttributeNS(OML, "category")))
				assertEquals(new File(walked, "Bob's.jpg").getAbsolutePath(),
						((Element) object.getElementsByTagName("img").item(0)).getAttribute("src"));
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("img", "memory")), categories);
	}

	@Test
	public void accountCreationMakesTheCollection() throws Exception {
		start(new AccountCreationAgent(), "account", null);
		Message request = session.createMessage();
		request.setStringProperty("username", "bob");
		assertTrue(request("account", request).getBooleanProperty("status"));
		// The collection directory is nested under the first and second letters of the user name:
		// bob gives collections/b/o/bob.
		assertTrue(new File(dir, "collections/b/o/bob/index").isDirectory());
	}

	@Test
	public void objectDeleteRemovesFromIndex() throws Exception {
		String id = index("<oml:object " + NS + "oml:category='memory' oml:name='beach'/>");
		assertTrue(store.checkIfObjectExists(id));
		start(new ObjectDeleteAgent(), "delete", "deleted");
		MessageConsumer out = session.createConsumer(session.createQueue("deleted"));
		session.createProducer(session.createQueue("delete")).send(
				text("<oml:object-list " + NS + "><oml:object oml:store-id='" + id + "'/></oml:object-list>"));
		// The agent publishes the deleted object's store-id; the removal itself may finish later,
		// so the check below polls for up to 100 × 100 ms = 10 seconds.
		assertEquals(id, received(out).getAttributeNS(OML, "store-id"));
		for (int i = 0; i < 100 && store.checkIfObjectExists(id); i++)
			Thread.sleep(100);
		assertFalse(store.checkIfObjectExists(id));
	}

	@Test
	public void thumbnailAgentStoresTheObjectImage() throws Exception {
		// an image is named from its collection's folder
		TestData.makeJpeg(new File(dir, "collections/a/l/alice/face.jpg"), 20, 20);
		String resourceId = storeJpeg();
		String withResource = index("<oml:object " + NS + "oml:category='memory'><oml:resource oml:ref='" + resourceId
				+ "'/></oml:object>");
		String withImage = index("<oml:object " + NS + "oml:category='memory' oml:image='face.jpg'/>");
		// The person's image comes over HTTP from the web services server TestData starts once for
		// all tests.
		TestData.webServices();
		String person = index("<oml:object " + NS + "xmlns:person='http://velravel.org/ns/Categories/people' "
				+ "oml:category='http://velravel.org/ns/Categories/people' person:email='bob@example.org'/>");
		// Before the agent runs, the stored JPEG is already the object's thumbnail resource.
		assertEquals(resourceId, store.getThumbnailResourceForObject(withResource));
		start(new ThumbnailAgent(), "thumbnail", null);
		session.createProducer(session.createQueue("thumbnail")).send(text("<oml:object-list " + NS
				+ "><oml:object oml:store-id='" + withResource + "'/><oml:object oml:store-id='" + withImage
				+ "'/><oml:object oml:store-id='" + person + "'/></oml:object-list>"));
		File resources = new File(dir, "collections/a/l/alice/resources");
		// Waits up to 10 seconds until the three images, one per object, appear under the
		// collection's resources folder.
		for (int i = 0; i < 100 && FileUtils.listFiles(resources, new String[] { "jpg", "png" }, true).size() < 3; i++)
			Thread.sleep(100);
		Set<String> names = new HashSet<String>();
		File gravatar = null;
		for (File file : FileUtils.listFiles(resources, new String[] { "jpg", "png" }, true)) {
			// The digits after gravatar- vary, so they are removed before comparing names.
			names.add(file.getName().replaceAll("gravatar-\\d+", "gravatar-"));
			if (file.getName().startsWith("gravatar-"))
				gravatar = file;
		}
		// the person's thumbnail is the Gravatar of its email
		assertEquals(new HashSet<String>(java.util.Arrays.asList("photo.jpg", "face.jpg", "gravatar-.png")), names);
		assertEquals("80x80", TestData.size(gravatar));
	}

	@Test
	public void media2MemoryMakesMemories() throws Exception {
		start(new Media2MemoryAgent(), "media", "memories");
		MessageConsumer out = session.createConsumer(session.createQueue("memories"));
		session.createProducer(session.createQueue("media")).send(text("<media:list xmlns:media='http://velravel.org/ns/201103/media/'>"
				+ "<media:metadata media:id='r1'/><media:metadata media:id='r2'/></media:list>"));
		Element list = received(out);
		assertEquals(2, list.getElementsByTagNameNS(OML, "object").getLength());
		Element second = (Element) list.getElementsByTagNameNS(OML, "object").item(1);
		assertEquals("memory", second.getAttributeNS(OML, "category"));
		assertEquals("r2", ((Element) second.getElementsByTagNameNS(OML, "resource").item(0)).getAttributeNS(OML, "ref"));
	}

	@Test
	public void mediaRetrievalRepliesResizedImageAndNotifies() throws Exception {
		String id = storeJpeg();
		start(new MediaRetrievalAgent(), "media.load", null);
		MessageConsumer notifications = session.createConsumer(session.createTopic("backend.user.notification.filter"));
		// A text message with no body: the request is carried entirely by the resource properties
		// set next.
		Message request = text(null);
		request.setStringProperty("resourceId", id);
		request.setStringProperty("resourceSize", "60x40");
		request.setStringProperty("resourceFormat", "image/png");
		// The reply is a blob message holding the converted image; 60x40 keeps the 3:2 shape of
		// the stored 120x80 JPEG.
		BlobMessage reply = (BlobMessage) request("media.load", request);
		File received = new File(dir, "received.png");
		try (InputStream is = reply.getInputStream()) {
			FileUtils.copyInputStreamToFile(is, received);
		}
		assertEquals("60x40", TestData.size(received));
		// The agent also announces the retrieval on the notification topic as JSON naming the
		// resource.
		TextMessage notification = (TextMessage) notifications.receive(20000);
		assertEquals("text/json", notification.getStringProperty("contentType"));
		assertTrue(notification.getText(), notification.getText().contains(id));
	}

	@Test
	public void memoryMediaEnrichmentReadsExif() throws Exception {
		String id = storeJpeg();
		start(new MemoryMediaEnrichmentAgent(), "enrich", "enriched");
		MessageConsumer out = session.createConsumer(session.createQueue("enriched"));
		// the object of a resource with no meta data does not stop the others
		session.createProducer(session.createQueue("enrich")).send(text("<oml:object-list " + NS
				+ "><oml:object oml:category='memory'><oml:resource oml:ref='never-stored'/></oml:object>"
				+ "<oml:object oml:category='memory'><oml:resource oml:ref='" + id + "'/></oml:object></oml:object-list>"));
		// item(1) is the second object, the one whose resource exists; the published list still
		// holds at least two objects despite the first one's unstored resource.
		Element object = (Element) received(out).getElementsByTagNameNS(OML, "object").item(1);
		// The EXIF date 2011:07:14 10:20:30 becomes an interval with equal start and end in ISO
		// form.
		assertEquals("2011-07-14T10:20:30Z/2011-07-14T10:20:30Z", object.getAttributeNS("http://purl.org/dc/terms", "temporal"));
		// Degrees, minutes and seconds become decimal degrees: 48 + 51/60 + 24/3600 = 48.856667
		// and 2 + 21/60 + 0 = 2.35.
		assertEquals("48.856667,2.35", object.getAttributeNS("http://purl.org/dc/terms", "spatial"));
		assertEquals("picture", object.getAttributeNS("http://109lab.com/ns/categories/content/memory", "type"));
	}

	@Test
	public void referenceExpansionInlinesObjects() throws Exception {
		String id = index("<oml:object " + NS + "oml:category='memory' oml:name='beach'/>");
		start(new ReferenceExpansionAgent(), "expand", null);
		TextMessage reply = (TextMessage) request("expand",
				text("<oml:object " + NS + "oml:category='story'><oml:reference oml:ref='" + id + "'/></oml:object>"));
		Element reference = (Element) XMLHelper.parse(reply.getText()).getElementsByTagNameNS(OML, "reference").item(0);
		// The reference element itself gains the referenced object's attributes, with the short
		// category expanded to its full namespace.
		assertEquals("beach", reference.getAttributeNS(OML, "name"));
		assertEquals("http://109lab.com/ns/categories/content/memory", reference.getAttributeNS(OML, "category"));
	}

	@Test
	public void runStartsTheNamedAgent() throws Exception {
		File properties = new File(dir, "agent.properties");
		FileUtils.writeStringToFile(properties, "org.apache.activemq.brokerURL=" + URL + "\n"
				+ "com.zalsanex.store.dataDirectory=" + dir + "\n"
				+ "org.velravel.agent.AccountCreationAgent.in-queue=run.account\n", "UTF-8");
		// Run reads the properties file and starts the named agent class; its queue name differs
		// from the one in the account creation test.
		Run.main(new String[] { properties.getPath(), "org.velravel.agent.AccountCreationAgent" });
		Message request = session.createMessage();
		request.setStringProperty("username", "carol");
		assertTrue(request("run.account", request).getBooleanProperty("status"));
		assertTrue(new File(dir, "collections/c/a/carol/index").isDirectory());
	}

	@Test
	public void mediaStorageStoresABlob() throws Exception {
		start(new MediaStorageAgent(), "media.store", "stored");
		MessageConsumer out = session.createConsumer(session.createQueue("stored"));
		// The blob content goes through the upload location given in the broker URL.
		BlobMessage blob = ((org.apache.activemq.ActiveMQSession) session)
				.createBlobMessage(TestData.makeJpeg(new File(dir, "upload.jpg"), 50, 40));
		blob.setStringProperty("collection", "alice");
		blob.setStringProperty("filename", "upload.jpg");
		// The reply carries the new resource id; the metadata published on the out queue must use
		// the same id and the image width.
		String id = request("media.store", blob).getStringProperty("resourceId");
		Element metadata = received(out);
		assertEquals(id, metadata.getAttributeNS("http://velravel.org/ns/201103/media/", "id"));
		assertEquals("50", metadata.getAttributeNS("http://velravel.org/ns/201103/media/", "width"));
		// The stored file keeps the uploaded 50x40 size.
		assertEquals("50x40", TestData.size(store.lookupResource(id)));
	}

	@Test
	public void dummyAgentStartsAndStops() throws Exception {
		DummyAgent agent = start(new DummyAgent(), "dummy", null);
		// Removed from the list so tearDown does not stop it a second time.
		agents.remove(agent);
		agent.stop();
		// Once stopped, nothing is left on its queue within 200 ms.
		assertNull(session.createConsumer(session.createQueue("dummy")).receive(200));
	}
}
