/*
 * Adapts Dropbox API 1 to the OAuthResourceService contract: init reads three base URLs, the
 * endpoint getters and make*Request methods join fixed paths onto them, and listDirectory and
 * getResourceStream send those requests through the inherited get. init has to run first, because
 * the base fields hold null until then. A folder's JSON metadata is reshaped into a listing
 * element with one entry per contents item.
 */
package com.zalsanex.connect.dropbox;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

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
 * Dropbox (API version 1, OAuth 1) as a resource service: dropbox://&lt;authorization&gt;/&lt;path&gt;
 */
public class DropBoxService extends OAuthResourceService {

	private static Logger logger = Logger.getLogger(DropBoxService.class);

	public static final String SERVICE_PREFIX = "com.zalsanex.connect.dropbox";

	String api;
	String content;
	String www;

	@Override
	public void init(Settings settings) throws IOException, ResourceNotFoundException {
		api = settings.getProperty(SERVICE_PREFIX + ".api", "https://api.dropbox.com/1");
		content = settings.getProperty(SERVICE_PREFIX + ".content", "https://api-content.dropbox.com/1");
		www = settings.getProperty(SERVICE_PREFIX + ".www", "https://www.dropbox.com/1");
		init();
	}

	@Override
	public String getPrefix() {
		return "dropbox";
	}

	@Override
	public String getServicePrefix() {
		return SERVICE_PREFIX;
	}

	@Override
	public String getRequestTokenEndpoint() {
		return api + "/oauth/request_token";
	}

	@Override
	public String getAccessTokenEndpoint() {
		return api + "/oauth/access_token";
	}

	@Override
	public String getAuthorizeWebsite() {
		return www + "/oauth/authorize";
	}

	/**
	 * Percent-encodes a path for use after a fixed .../dropbox/ segment, dropping one leading
	 * slash and keeping the other slashes. URLEncoder turns spaces into +, which then becomes %20,
	 * while a literal + was already encoded as %2B. Example: "/Photos/My trip+1.jpg" gives
	 * "Photos/My%20trip%2B1.jpg", and "" or "/" gives "", the root folder.
	 */
	static String encodePath(String path) {
		try {
			return URLEncoder.encode(path.startsWith("/") ? path.substring(1) : path, "UTF-8").replace("%2F", "/")
					.replace("+", "%20");
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public HttpGet makeListRequest(String directory) {
		return new HttpGet(api + "/metadata/dropbox/" + encodePath(directory));
	}

	@Override
	public HttpGet makeResourceLoadRequest(String resourceId) {
		return new HttpGet(content + "/files/dropbox/" + encodePath(resourceId));
	}

	@Override
	public HttpGet makeThumbnailRequest(String resourceId) {
		return new HttpGet(content + "/thumbnails/dropbox/" + encodePath(resourceId));
	}

	@Override
	public HttpGet makePingRequest() {
		return new HttpGet(api + "/account/info");
	}

	/**
	 * The folder's metadata (JSON) as a listing: &lt;listing path=".."&gt;&lt;entry path=".." name=".." type="directory|mime type"/&gt;...
	 */
	@Override
	public XMLObject listDirectory(String directory) throws IOException {
		try {
			Document metadata = XMLHelper.jsonParse(get(makeListRequest(directory)));
			Document listing = XMLHelper.parse("<listing/>");
			listing.getDocumentElement().setAttribute("path", directory);
			NodeList contents = metadata.getDocumentElement().getElementsByTagName("contents");
			for (int i = 0; i < contents.getLength(); i++) {
				Element item = (Element) contents.item(i);
				String path = XMLHelper.xpathLookupValue(item, "path/text()");
				Element entry = listing.createElement("entry");
				entry.setAttribute("path", path);
				// The name is the last segment, so "/Photos/a.jpg" gives "a.jpg"; a path without a
				// slash is kept whole.
				entry.setAttribute("name", path.substring(path.lastIndexOf('/') + 1));
				// Any is_dir text other than "true" counts as a file, which takes its mime_type as
				// the type.
				entry.setAttribute("type", "true".equals(XMLHelper.xpathLookupValue(item, "is_dir/text()")) ? "directory"
						: XMLHelper.xpathLookupValue(item, "mime_type/text()"));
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
