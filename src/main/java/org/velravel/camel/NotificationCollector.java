/*
 * Gathers the notifications waiting on an endpoint into one exchange. It waits up to the timeout
 * header for the first one, then drains the endpoint without waiting, merging each arrival through
 * the aggregation strategy, and finally places the merged message on the current exchange. Both
 * setters must be called before process.
 */
package org.velravel.camel;

import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.log4j.Logger;

/**
 * Collect notifications 
 */
public class NotificationCollector implements Processor {

	static Logger logger = Logger.getLogger(NotificationCollector.class);
	
	ConsumerTemplate consumer;
	AggregationStrategy aggregator;
	
	public void setConsumer(ConsumerTemplate consumer) {
		this.consumer = consumer;
	}
	
	public void setAggregationStrategy(AggregationStrategy aggregator) {
		this.aggregator = aggregator;
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		
		Message in = exchange.getIn();
		String endpoint = in.getHeader("endpoint", String.class);
		Long timeout = in.getHeader("timeout", Long.class);
		
		// Timeout is in milliseconds and defaults to 10000. The same value bounds the first wait
		// and the whole draining loop, which stops at the first empty poll or at the deadline.
		if(timeout == null) timeout = 10000L;
		
		long end = System.currentTimeMillis() + timeout;
		int count = 0;
		
		Exchange received = consumer.receive(endpoint, timeout);
		Exchange collected = null;
		
		if(received!=null){
			count++;
			// The first call passes null as the earlier exchange, which is the strategy's start
			// case.
			collected = aggregator.aggregate(collected, received);
			do{
				received = consumer.receiveNoWait(endpoint);
				if(received!=null){
					count++;
					collected = aggregator.aggregate(collected, received);
				}
			} while(received!= null && System.currentTimeMillis()<end );
		}
		
		logger.info("Collected "+count+" notifications");
		
		//copy collected exchange contents to current exchange
		//this might result in weird exchanges
		if(collected!=null){
			if (exchange.getPattern().isOutCapable()) {
                exchange.setOut(collected.getIn());
            } else {
                exchange.setIn(collected.getIn());
            }
		}
		
	}

}
