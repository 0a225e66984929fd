/*
 * Resolves stylesheet imports and includes by fetching each target over HTTP with the injected
 * client. A 200 response is copied into a temp file, and the XSLT processor gets a SAX source read
 * from that file. setHttpClient must be called before resolve, because no constructor sets the
 * client. Any other status, an I/O error or a malformed URL becomes a TransformerException.
 */
package org.velravel.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import org.apache.camel.builder.xml.XsltUriResolver;
import org.apache.camel.spi.ClassResolver;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.velravel.util.FileManager;
import org.xml.sax.InputSource;

public class URIResolver extends XsltUriResolver  {
	
	HttpClient client;
	
	public URIResolver(ClassResolver resolver, String location) {
		super(resolver, location);
	}

	public URIResolver() {
		super(null,null);
	}
	
	public void setHttpClient(HttpClient client) {
		this.client = client;
	}
	
	@Override
	public Source resolve(String href, String base) throws TransformerException {
		try {
			URL hrefURI;
			if (base != null) {
				URL baseUri = new URL(base);
				hrefURI = new URL(baseUri,href);
			}
			else {
				// With no base, href must be an absolute URL, or MalformedURLException is thrown.
				hrefURI = new URL(null,href);
			}

			InputStream is = null;
			try {
				HttpGet req = new HttpGet(hrefURI.toString());
				HttpResponse resp = client.execute(req);
				if (resp.getStatusLine().getStatusCode()==200) {
					File myTempfile = FileManager.getSystemFileManager().newTempFile();
					is = resp.getEntity().getContent();
					FileUtils.copyInputStreamToFile(is, myTempfile); // closes the response too
					return new SAXSource(new InputSource(new FileInputStream(myTempfile)));
				}
				else {
					EntityUtils.consume(resp.getEntity()); // releases the connection
					throw new TransformerException("Error loading '"+hrefURI+"' : "+resp.getStatusLine().toString());
				}
			} catch (IOException e) {
				throw new TransformerException(e);
			}
		} catch (MalformedURLException e) {
			throw new TransformerException(e);
		}
	}
	
}
