package org.velravel.search;

import java.io.StringWriter;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;

/**
 * Serves object searches (frontend.object.search): the request's headers and optional
 * oml:search body, read by SearchRequestWrapper, are searched in the request's collection;
 * the reply is the oml:object-list of the page asked for.
 */
public class ObjectSearchProcessor implements Processor {

	static Logger logger = Logger.getLogger(ObjectSearchProcessor.class);

	StoreBackendFactory storeFactory;

	public void setStoreFactory(StoreBackendFactory factory) {
		this.storeFactory = factory;
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		Message in = exchange.getIn();
		StoreCollectionBackend store = storeFactory.getCollectionStore(in.getHeader("collection", String.class));
		SearchRequestWrapper request = new SearchRequestWrapper(in);
		StringWriter writer = new StringWriter();
		store.search(request.getQuery(), writer, request.getPage(), request.getPageSize(), request.getSortFields(), null,
				StoreCollectionBackend.RESULT_DETAILS_COMPLETE);
		exchange.getOut().setBody(writer.toString());
	}
}
