/*
 * Camel processor that wraps the in body as an XMLObject and puts its XMLHelper serialization as a
 * String out body.
 */
package org.velravel.xml;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;

public class SerializerProcessor implements Processor {
	
    public void process(Exchange exchange) throws Exception {
        Message in = exchange.getIn();
        Object body = in.getBody();
        XMLObject xmlObject = XMLObject.wrapObject(body);
        Message out = exchange.getOut();
        // A new out message starts without headers, so they are copied across.
        out.setHeaders(in.getHeaders());
        out.setBody(XMLHelper.serialize(xmlObject), String.class);
    }

}
