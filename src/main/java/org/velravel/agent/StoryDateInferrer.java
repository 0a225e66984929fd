/*
 * Camel processor that logs each received exchange at debug level and passes the inbound message
 * through unchanged as the outbound message.
 */
package org.velravel.agent;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;

public class StoryDateInferrer implements Processor {

	static Logger logger = Logger.getLogger(StoryDateInferrer.class);
	
	public void process(Exchange exchange) throws Exception {
		
		logger.debug("received a message !");
		
		Message in = exchange.getIn();
		Message out = exchange.getOut();
		
		out.copyFrom(in);
		
	}

}
