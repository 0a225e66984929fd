/*
 * Logs timing for Camel exchanges. Each sent event logs how long the send took, from the source
 * endpoint to the target endpoint. A created event stamps the current time into an exchange
 * property. Completed and failed events read that property back to log the total elapsed
 * milliseconds. The enabled flag is set true by doStart and false by doStop, and isEnabled returns
 * it for every event.
 */
package com.zalsanex.blaboum;

import java.util.EventObject;

import org.apache.camel.management.event.ExchangeCompletedEvent;
import org.apache.camel.management.event.ExchangeCreatedEvent;
import org.apache.camel.management.event.ExchangeFailedEvent;
import org.apache.camel.management.event.ExchangeSentEvent;
import org.apache.camel.support.EventNotifierSupport;

public class ExchangePerformanceLogger extends EventNotifierSupport {
	boolean enabled = true;

	public void notify(final EventObject event) throws Exception {
		if (event instanceof ExchangeSentEvent) {
			ExchangeSentEvent e = (ExchangeSentEvent) event;
			// an exchange of a producer template comes from no endpoint
			String from = e.getExchange().getFromEndpoint() == null ? null : e.getExchange().getFromEndpoint().getEndpointUri();
			String to = e.getEndpoint().getEndpointUri();
			long t = e.getTimeTaken();
			// Example: a send of 499 ms is logged at info, while 500 ms or more is logged at warn.
			if (t < 500)
				log.info("Took " + t + " millis to send from : {" + from + "} to: {"
						+ to + "}");
			else
				log.warn("Took " + t + " millis to send from : {" + from + "} to: {"
						+ to + "}");

		} else if (event instanceof ExchangeCreatedEvent) {
			ExchangeCreatedEvent e = (ExchangeCreatedEvent) event;
			long startTime = System.currentTimeMillis();
			// The property key must match the key read back by the completed and failed branches.
			e.getExchange().setProperty("performance.exchange.start", startTime);
		} else if (event instanceof ExchangeCompletedEvent) {
			ExchangeCompletedEvent e = (ExchangeCompletedEvent) event;
			long endTime = System.currentTimeMillis();
			// A missing start property falls back to endTime, so the logged duration becomes 0
			// instead of failing.
			long startTime = e.getExchange().getProperty("performance.exchange.start", endTime, Long.class);
			log.info("Exchange finished after " + (endTime - startTime) + " ms");
		} else if (event instanceof ExchangeFailedEvent) {
			ExchangeFailedEvent e = (ExchangeFailedEvent) event;
			long endTime = System.currentTimeMillis();
			long startTime = e.getExchange().getProperty("performance.exchange.start", endTime, Long.class);
			log.warn("Exchange failed after " + (endTime - startTime) + " ms");
		}
	}

	/**
	 * Should the given event be enabled or not?
	 * 
	 * @param event
	 *            the event
	 * @return <tt>true</tt> if enabled, <tt>false</tt> if not
	 */
	public boolean isEnabled(EventObject event) {
		// The answer is the same for every event type; notify ignores the types it does not
		// handle.
		return enabled;
	}

	protected void doStart() throws Exception {
		enabled = true;
	}

	protected void doStop() throws Exception {
		enabled = false;
	}

}
