package com.zalsanex.blaboum;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.log4j.Logger;

/**
 * Aggregation strategy that copies the original collection header of the
 * original exchange into the collection header of the resource exchange
 * 
 * 
 */
public class RestoreCollectionAggregationStrategy implements AggregationStrategy {
	static Logger logger = Logger.getLogger(RestoreCollectionAggregationStrategy.class);

	@Override
	public Exchange aggregate(Exchange original, Exchange resource) {
		// The original's "originalCollection" header replaces the resource's "collection" header,
		// and the resource exchange is the result.
		String collection = original.getIn().getHeader("originalCollection",String.class);
		resource.getIn().setHeader("collection",collection);

		return resource;
	}

}
