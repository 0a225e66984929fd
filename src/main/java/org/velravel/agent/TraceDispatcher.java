/*
 * Routes trace messages by action. The inbound message is copied to the outbound one, the
 * context:what.action attribute of the oml:context element in the XML body is read, and known
 * actions are mapped to an ActiveMQ topic written to the outbound "destination" header. The static
 * namespace helper binds the prefixes that the XPath expression uses.
 */
package org.velravel.agent;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;

public class TraceDispatcher implements Processor {

	static Logger logger = Logger.getLogger(TraceDispatcher.class);
	
	static NamespaceHelper nh = new NamespaceHelper() {
		{

			associate("oml", "http://velravel.org/ns/200905/VelraVel");
			associate("context", "http://velravel.org/201107/Context");
			

		}
	};
	
	@Override
	public void process(Exchange exchange) throws Exception {
		
		Message in = exchange.getIn();	
		Message out = exchange.getOut();
		
		out.copyFrom(in);
		
		Document xmlInput = XMLObject.wrapObject(in.getBody()).getDocument();
		
		String traceAction = XMLHelper.xpathLookupValue(nh , xmlInput, "//oml:context/@context:what.action");
		
		// An unmatched action keeps this empty string, so the header is still set, just empty.
		String destination = "";
		
		logger.debug("traceAction "  + traceAction);
		
		// Four story memory and tag actions share one topic; for example, trace.story.tag.add maps
		// to activemq:topic:frontend.story.changed.
		if (traceAction.equals("trace.story.memory.add")
				|| traceAction.equals("trace.story.memory.unlink") 
				|| traceAction.equals("trace.story.tag.add")
				|| traceAction.equals("trace.story.tag.unlink")) {
			
			destination = "activemq:topic:frontend.story.changed";
			
		}
		else if (traceAction.equals("trace.story.save")) {
			destination="activemq:topic:frontend.story.save";
			
		}
		else if (traceAction.equals("trace.notebook.save")) {
			
			destination="activemq:topic:frontend.notebook.save";
		}

		out.setHeader("destination", destination);
		
		logger.debug(out.getHeader("destination"));
		
	}

}
