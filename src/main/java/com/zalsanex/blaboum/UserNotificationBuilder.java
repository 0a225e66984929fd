/*
 * Camel processor that turns an action header into a JSON notification body. It always copies the
 * collection header to the out message. When an action is present, it adds the store id and
 * category URI of the first VelraVel object found in the XML body.
 */
package com.zalsanex.blaboum;

import java.net.URI;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.velravel.common.JSONProperties;
import org.velravel.common.OMLTools;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Camel processor that get a context and an action and generates a JSON to be used by the browser.
 * 
 * 
 */
public class UserNotificationBuilder implements Processor {

	public void process(Exchange exchange) throws Exception {
		Message in = exchange.getIn();
		Message out = exchange.getOut();
		String collection = in.getHeader("collection", String.class);
		// The out message starts empty, so the collection header has to be copied explicitly.
		out.setHeader("collection", collection);

		String action = in
				.getHeader("context.what.action",
						String.class);
		// With no action header, only the collection header is set and the out body is left unset.
		if (action != null) {
			JSONProperties jsonNotification = new JSONProperties();
			jsonNotification.setProperty("action", action);
			Document docIn = XMLObject.wrapObject(in.getBody()).getDocument();
			NodeList objectNodes = docIn.getElementsByTagNameNS("http://velravel.org/ns/200905/VelraVel", "object");
			// A body with no object element yields JSON holding just the action.
			if (objectNodes.getLength() > 0) {
				Element object = (Element) objectNodes.item(0);
				String objectId = object.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id");
				URI categoryURI = OMLTools.determineCategoryURI(object);
				// A missing category URI is sent as an empty string rather than leaving the
				// property out.
				String category = "";
				if (categoryURI != null)
					category = categoryURI.toString();
				jsonNotification.setProperty("category", category);
				jsonNotification.setProperty("object", objectId);
			}
			out.setBody(jsonNotification.toString());
		}
	}

}
