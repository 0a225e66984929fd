/*
 * Reads a story XML document from the incoming message and turns it into mail headers on the
 * outgoing message. The input is copied to the output first, then XPath lookups through the shared
 * prefix mapping pull the modification date, creator, title and store id. Viewer references whose
 * notified attribute equals that date are joined into comma-separated to and viewers headers.
 */
package com.zalsanex.blaboum;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Camel processor to extract the viewer emails from a story stored in the blaboum server
 * 
 * 
 */
public class ExtractViewerEmails implements Processor {
	static NamespaceHelper nh = new NamespaceHelper() {
		{
			associate("oml", "http://velravel.org/ns/200905/VelraVel");
			associate("story", "http://109lab.com/ns/categories/content/story");
			associate("person", "http://velravel.org/ns/Categories/people");
			associate("dc", "http://purl.org/dc/terms");
		}
	};

	public void process(Exchange exchange) throws Exception {
		Message input = exchange.getIn();
		Message output = exchange.getOut();
		output.copyFrom(input);
		XMLObject inputXML = XMLObject.wrapObject(input.getBody());
		String datemodified = XMLHelper.xpathLookupValue(nh, inputXML.getDocument(),
				"//oml:object/@dc:modified");
		// Only viewers whose notified stamp matches the story's modified date are selected,
		// because that date is spliced into the XPath string literal.
		NodeList nl = XMLHelper.xpathLookupNodes(
				nh,
				inputXML.getDocument(),
				"//oml:object/story:viewers/oml:reference[@story:notified = '" + datemodified
						+ "']");
		StringBuffer viewersEmails = new StringBuffer();
		StringBuffer viewersRefs = new StringBuffer();
		// The separator is written before every entry except the first, so two viewers give "a, b"
		// and none give an empty header.
		boolean prefixWithComma = false;
		for (int i = 0; i < nl.getLength(); i++) {
			Element viewer = (Element) nl.item(i);
			String ref = viewer.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "ref");
			String email = viewer.getAttributeNS("http://velravel.org/ns/Categories/people", "email");
			if (prefixWithComma) {
				viewersEmails.append(", ");
				viewersRefs.append(", ");
			} else {
				prefixWithComma = true;
			}
			viewersEmails.append(email);
			// Each ref is wrapped in double quotes, so ref r1 appears as "r1".
			viewersRefs.append("\"" + ref + "\"");
		}
		output.setHeader("to", viewersEmails.toString());
		output.setHeader("viewers", viewersRefs.toString());
		output.setHeader("from", XMLHelper.xpathLookupValue(nh, inputXML.getDocument(),
				"//oml:object/@dc:creator"));
		output.setHeader("subject", XMLHelper.xpathLookupValue(nh,
				inputXML.getDocument(), "//oml:object/@oml:title"));
		output.setHeader("storyId", XMLHelper.xpathLookupValue(nh, inputXML.getDocument(),
				"//oml:object/@oml:store-id"));
	}

}
