/*
 * SAX handler that scans start tags for outgoing targets, resolves each against the page's base
 * URL and reports it to a LinkListener with a type: redirect for a meta refresh, link for a, and
 * frame or iframe for those tags. A resolution failure is printed and that element is skipped, and
 * listener failures are caught, so parsing always continues.
 */
package org.velravel.html;

import java.net.MalformedURLException;
import java.net.URL;

import org.velravel.agent.LinkListener;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LinkExtractor extends DefaultHandler {

	LinkListener listener;
	URL baseURL;
	
	public LinkExtractor(URL baseURL,LinkListener listener) {
		this.baseURL = baseURL;
		this.listener = listener;
	}
	
	/**
	 * Tags are matched by exact lowercase localName, so an uppercase A or FRAME is not recognised.
	 */
	public void startElement(String namespace,String localName,String qName,Attributes att) {
		URL foundTarget=null;
		String foundType = "link";
		try {
			if ("meta".equals(localName)) {
				String httpEquiv = att.getValue("http-equiv");
				if (httpEquiv!=null && httpEquiv.toLowerCase().equals("refresh")) {
					String content = att.getValue("content");
					if (content != null) {
						// The search is case-insensitive, and everything after url= is taken as
						// the target: content "5; URL=/next" yields "/next", resolved against
						// baseURL.
						int pos = content.toLowerCase().indexOf("url=");
						if (pos >= 0) {
							content = content.substring(pos+4);
							foundTarget = new URL (baseURL,content);
							foundType = "redirect";
						}
					}
				}
			}
			else if ("a".equals(localName)) {
				System.out.println("  >> href="+att.getValue("href"));
				String relUrl = att.getValue("href");
				if (relUrl != null) {
					foundTarget = new URL(baseURL, relUrl);
					foundType = "link";
				}
			}
			else if ("frame".equals(localName)) {
				foundTarget = new URL (baseURL,att.getValue("src"));
				foundType = "frame";
			}
			else if ("iframe".equals(localName)) {
				foundTarget = new URL (baseURL,att.getValue("src"));
				foundType = "iframe";
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Nothing is reported when no recognised tag matched or resolution failed.
		if (foundTarget != null) {
			try {
				this.listener.linkExtracted(baseURL.toExternalForm(), foundTarget.toExternalForm(), foundType);
				System.out.println("Pushed link for : " + foundTarget + " (" + foundType + ")");
			}
			catch (Exception e) {
				System.err.println ("Error pushing link for : " + foundTarget);
				e.printStackTrace(System.err);
			}
		}
	}

	public void endElement(String namespace,String localName,String qName){
	}
	
	
}
