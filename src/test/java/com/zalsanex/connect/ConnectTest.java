/*
 * Tests the Dropbox and Facebook connectors, the SSO redirect tools and service lookup against
 * OAuthServiceStandIn, an HTTP server serving a temporary folder. The server, its folder and the
 * endpoints properties are static state shared by startStandIn and stopStandIn, and
 * StoreClientTest reuses them for its backend. authorize runs the token exchange that a connector
 * needs before connect.
 */
package com.zalsanex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.velravel.TestData;
import org.velravel.util.Settings;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zalsanex.connect.dropbox.DropBoxService;
import com.zalsanex.connect.facebook.FacebookService;

import standin.OAuthServiceStandIn;

/**
 * The Dropbox and Facebook connectors against the OAuth service stand-in.
 */
public class ConnectTest {

	public static OAuthServiceStandIn standIn;
	public static File folder;
	public static Properties endpoints = new Properties();

	/** Starts the stand-in on a folder holding Photos/a.jpg and Photos/album/; endpoints point the connectors at it */
	@BeforeClass
	public static void startStandIn() throws Exception {
		// A repeat call does nothing while the server is running, so StoreClientTest's startup and
		// this class's own can both call this method; stopStandIn clears the field so the next
		// call starts a new server.
		if (standIn != null)
			return;
		folder = TestData.tempDir();
		new File(folder, "Photos/album").mkdirs();
		TestData.makeJpeg(new File(folder, "Photos/a.jpg"), 40, 30);
		// Port 0 is passed and the actual port is read back with getPort after start, so the
		// endpoints always name the running server.
		standIn = new OAuthServiceStandIn(0, folder);
		standIn.start();
		String base = "http://localhost:" + standIn.getPort();
		for (String name : new String[] { "dropbox.api", "dropbox.content", "dropbox.www" })
			endpoints.setProperty("com.zalsanex.connect." + name, base + "/1");
		for (String name : new String[] { "facebook.graph", "facebook.www" })
			endpoints.setProperty("com.zalsanex.connect." + name, base);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
		standIn = null;
		FileUtils.deleteQuietly(folder);
	}

	static Settings settings() {
		return Settings.wrapProperties(endpoints);
	}

	/** Runs the OAuth dance: request token, then access token; returns the access token and secret */
	public static String[] authorize(OAuthResourceService service) throws Exception {
		// The request token has to be fetched first. extractToken then reads a proxy request that
		// answers every call with "verifier", and only after that are the access token and secret
		// read.
		service.buildRequestTokenURL(settings(), "http://localhost/callback");
		service.extractToken((HttpServletRequest) Proxy.newProxyInstance(ConnectTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "verifier"));
		return new String[] { service.getAccessToken(), service.getAccessSecret() };
	}

	@Test
	public void connectPingListAndLoadThroughDropbox() throws Exception {
		OAuthResourceService dropbox = (OAuthResourceService) ResourceService.getService(settings(), DropBoxService.SERVICE_PREFIX);
		// The connector has not connected yet, so ping reports false.
		assertFalse(dropbox.ping());
		String url = dropbox.buildRequestTokenURL(settings(), "http://localhost/callback");
		assertTrue(url, url.startsWith(endpoints.getProperty("com.zalsanex.connect.dropbox.www") + "/oauth/authorize?oauth_token="));
		String[] token = authorize(dropbox);
		dropbox.connect(token[0], token[1], "auth1");
		assertTrue(dropbox.ping());
		try {
			dropbox.getResourceStream("/Photos/missing.jpg");
			fail("a missing file was found");
		} catch (IOException e) {
			// the refusal leaves the client's connection free for the next request
		}
		NodeList entries = dropbox.listDirectory("/Photos").getDocument().getElementsByTagName("entry");
		// The Photos folder made in startStandIn holds a.jpg and the album folder; the file is
		// listed first, and the folder's type is directory.
		assertEquals(2, entries.getLength());
		Element image = (Element) entries.item(0), album = (Element) entries.item(1);
		assertEquals("/Photos/a.jpg", image.getAttribute("path"));
		assertEquals("a.jpg", image.getAttribute("name"));
		assertEquals("image/jpeg", image.getAttribute("type"));
		assertEquals("directory", album.getAttribute("type"));
		// The downloaded bytes must equal the JPEG on disk.
		try (InputStream is = dropbox.getResourceStream("/Photos/a.jpg")) {
			assertTrue(IOUtils.contentEquals(is, Files.newInputStream(new File(folder, "Photos/a.jpg").toPath())));
		}
	}

	@Test
	public void listAndLoadThroughFacebook() throws Exception {
		OAuthResourceService facebook = (OAuthResourceService) ResourceService.getService(settings(), FacebookService.SERVICE_PREFIX);
		String[] token = authorize(facebook);
		facebook.connect(token[0], token[1], "auth2");
		assertTrue(facebook.ping());
		NodeList entries = facebook.listDirectory("Photos").getDocument().getElementsByTagName("entry");
		assertEquals(1, entries.getLength());
		// The Facebook listing finds only the photo. Its path is passed back unchanged to fetch
		// it, and only the byte count is compared.
		String photo = ((Element) entries.item(0)).getAttribute("path");
		assertEquals("a.jpg", ((Element) entries.item(0)).getAttribute("name"));
		try (InputStream is = facebook.getResourceStream(photo)) {
			assertEquals(new File(folder, "Photos/a.jpg").length(), IOUtils.toByteArray(is).length);
		}
	}

	@Test
	public void wrongConsumerSecretIsRefused() throws Exception {
		OAuthResourceService dropbox = (OAuthResourceService) ResourceService.getService(settings(), DropBoxService.SERVICE_PREFIX);
		// Replacing the package-visible consumer with one that keeps the key but has a wrong
		// secret must make the request token call fail with UnauthorizedException.
		dropbox.consumer = new CommonsHttpOAuthConsumer(dropbox.consumerKey, "not the secret");
		try {
			dropbox.buildRequestTokenURL(settings(), "http://localhost/callback");
			fail("a request signed with a wrong secret was accepted");
		} catch (UnauthorizedException e) {
			// expected
		}
	}

	@Test
	public void ssoRedirectSignedWithAStandInToken() throws Exception {
		TestData.webServices();
		Properties sso = new Properties();
		sso.setProperty("com.109lab.sso.service.url", "http://localhost:80");
		sso.setProperty("com.109lab.sso.portal.url", "http://localhost:80");
		SSOTools tools = new SSOTools(Settings.wrapProperties(sso));
		java.net.URI redirect = tools.makeRedirectRequest("/stories/1", "alice");
		assertEquals("/authssotoken/redirect/internal", redirect.getPath());
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		for (org.apache.http.NameValuePair pair : org.apache.http.client.utils.URLEncodedUtils.parse(redirect, "UTF-8"))
			params.put(pair.getName(), pair.getValue());
		// hash is removed before the comparison because sha256 is recomputed over the remaining
		// parameters only.
		String hash = params.remove("hash");
		assertEquals(tools.sha256(params), hash);
		assertEquals("/stories/1", params.get("url"));
		// A valid token returns a stream naming the user, while a forged token makes checkToken
		// return null instead of throwing.
		try (InputStream user = tools.checkToken("alice", params.get("token"), params.get("time"))) {
			assertTrue(IOUtils.toString(user, "UTF-8").contains("alice"));
		}
		assertEquals(null, tools.checkToken("alice", "forged", params.get("time")));
	}

	@Test(expected = UnknownService.class)
	public void unknownPrefixIsAnUnknownService() throws Exception {
		// A prefix with no connector behind it raises UnknownService.
		ResourceService.getService(settings(), "com.zalsanex.connect.flickr");
	}
}
