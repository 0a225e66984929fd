package com.zalsanex.thumbnailing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;

/**
 * <p>This ThumbnailGenerator does nothing more than retrieving the thumbnail from YouTube, using the HTTP
 * client that is passed in.
 * <p>This assumes that the oml:resource/@oml:link points to a valid Youtube video identifier
 */
public class YouTubeThumbnailer implements ThumbnailGenerator {

	NamespaceHelper nh = new NamespaceHelper();

	HttpClient client;

	/**
	 * Sets the HttpClient instance used for making the HTTP requests
	 * @param client the client to use
	 */
	public void setHttpClient(HttpClient client) {
		this.client = client;
	}

	public String generateThumbnail(String collection, Element object, File outputFile) throws ThumbnailerException {
		try {
			String link = XMLHelper.xpathLookupValue(nh, object, "oml:resource/@oml:link");			
			URI linkURI = new URI(link);

			String []parts = linkURI.getPath().split("/");
			if (parts.length > 1) {
				String videoID = parts[1];

				String thumbnailURL = "http://img.youtube.com/vi/"+ videoID +"/0.jpg";
				HttpGet getRequest = new HttpGet(thumbnailURL);
				HttpResponse response = client.execute(getRequest);

				FileOutputStream out = new FileOutputStream(outputFile);
				try {
					IOUtils.copy(response.getEntity().getContent(), out);
				}
				finally {
					out.close();
				}

				return "0.jpg";
			}
			else {
				throw new ThumbnailerException("Invalid Youtube URI: "+ link);
			}
		}
		catch (XPathExpressionException e) {
			throw new ThumbnailerException(e);
		} catch (URISyntaxException e) {
			throw new ThumbnailerException(e);
		} catch (IOException e) {
			throw new ThumbnailerException(e);
		}
	}

	public boolean compatibleFor(Element object) {
		String link;
		try {
			link = XMLHelper.xpathLookupValue(nh, object, "oml:resource/@oml:link");
		} catch (XPathExpressionException e) {
			return false; // not compatible
		}
		if (link == null)
			return false;
		URI candidate;
		try {
			candidate = new URI(link);
		}
		catch (URISyntaxException e) {
			return false;
		}

		if ("video".equals(candidate.getScheme()) &&
			"youtube.com".equals(candidate.getHost())) 
			return true;
			
		return false;
	}
}
