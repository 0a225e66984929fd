/*
 * Adapts the Graph API to the OAuthResourceService contract: init reads the graph and www base
 * URLs, id turns a resource path into a Graph id, and the make*Request methods build photo-list,
 * picture and /me URLs from them. listDirectory and getResourceStream send those requests through
 * the inherited get. init has to run first, because the base fields hold null until then.
 */
package com.zalsanex.connect.facebook;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.velravel.util.ResourceNotFoundException;
import org.velravel.util.Settings;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zalsanex.connect.OAuthResourceService;

/**
 * Facebook's photos (Graph API) as a resource service: facebook://&lt;authorization&gt;/&lt;album or photo id&gt;
 */
public class FacebookService extends OAuthResourceService {

	private static Logger logger = Logger.getLogger(FacebookService.class);

	public static final String SERVICE_PREFIX = "com.zalsanex.connect.facebook";

	String graph;
	String www;

	@Override
	public void init(Settings settings) throws IOException, ResourceNotFoundException {
		graph = settings.getProperty(SERVICE_PREFIX + ".graph", "https://graph.facebook.com");
		www = settings.getProperty(SERVICE_PREFIX + ".www", "https://www.facebook.com");
		init();
	}

	@Override
	public String getPrefix() {
		return "facebook";
	}

	@Override
	public String getServicePrefix() {
		return SERVICE_PREFIX;
	}

	@Override
	public String getRequestTokenEndpoint() {
		return graph + "/oauth/request_token";
	}

	@Override
	public String getAccessTokenEndpoint() {
		return graph + "/oauth/access_token";
	}

	@Override
	public String getAuthorizeWebsite() {
		return www + "/dialog/oauth";
	}

	/**
	 * Drops one leading slash and maps an empty result to "me", so "" and "/" both address the
	 * signed-in user and "/12345" gives "12345". The id goes into the URL unencoded, so it has to
	 * be URL-safe already.
	 */
	static String id(String path) {
		String id = path.startsWith("/") ? path.substring(1) : path;
		return id.isEmpty() ? "me" : id;
	}

	@Override
	public HttpGet makeListRequest(String directory) {
		// The root path lists /me/photos, the signed-in user's own photos.
		return new HttpGet(graph + "/" + id(directory) + "/photos");
	}

	@Override
	public HttpGet makeResourceLoadRequest(String resourceId) {
		// The two picture requests differ only in the type query: normal here, thumbnail below.
		return new HttpGet(graph + "/" + id(resourceId) + "/picture?type=normal");
	}

	@Override
	public HttpGet makeThumbnailRequest(String resourceId) {
		return new HttpGet(graph + "/" + id(resourceId) + "/picture?type=thumbnail");
	}

	@Override
	public HttpGet makePingRequest() {
		return new HttpGet(graph + "/me");
	}

	/**
	 * The album's photos (JSON "data") as a listing: &lt;listing path=".."&gt;&lt;entry path="id" name=".." type="image"/&gt;...
	 */
	@Override
	public XMLObject listDirectory(String directory) throws IOException {
		try {
			Document photos = XMLHelper.jsonParse(get(makeListRequest(directory)));
			Document listing = XMLHelper.parse("<listing/>");
			listing.getDocumentElement().setAttribute("path", directory);
			// Each data element anywhere under the root is one photo; a missing or empty data
			// array yields an empty listing.
			NodeList data = photos.getDocumentElement().getElementsByTagName("data");
			for (int i = 0; i < data.getLength(); i++) {
				Element item = (Element) data.item(i);
				Element entry = listing.createElement("entry");
				// The entry path is the photo id, so it can be passed back to getResourceStream.
				entry.setAttribute("path", XMLHelper.xpathLookupValue(item, "id/text()"));
				entry.setAttribute("name", XMLHelper.xpathLookupValue(item, "name/text()"));
				entry.setAttribute("type", "image");
				listing.getDocumentElement().appendChild(entry);
			}
			return new XMLObject(listing);
		} catch (XMLException | XPathExpressionException e) {
			logger.error(e);
			throw new IOException(e);
		}
	}

	@Override
	public InputStream getResourceStream(String path) throws IOException {
		return get(makeResourceLoadRequest(path));
	}
}
