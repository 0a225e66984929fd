package com.zalsanex.blaboum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.log4j.Logger;
import org.velravel.util.FileManager;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.xml.sax.InputSource;

/**
 * Aggregation strategy that merges into XML document content
 */
public class XMLMergeAggregationStrategy implements AggregationStrategy {
	static Logger logger = Logger.getLogger(XMLMergeAggregationStrategy.class);

	/**
	 * Merges two XML bodies by writing each to a temp file as UTF-8 and serializing a wrapper that
	 * XIncludes both. The result is <oml:aggregated> holding the original's content followed by
	 * the resource's.
	 */
	@Override
	public Exchange aggregate(Exchange original, Exchange resource) {
		// The first exchange of an aggregation has no original, so the resource becomes the
		// aggregate unchanged.
		if (original == null)
			return resource; // first exchange of an aggregation
		String originalBody = original.getIn().getBody(String.class);
		String resourceBody = resource.getIn().getBody(String.class);
		String collection = original.getIn().getHeader("collection", String.class);

		try {
			File originalTempFile = FileManager.getSystemFileManager().newTempFile();
			Writer originalWriter = new OutputStreamWriter(new FileOutputStream(originalTempFile), "UTF-8");
			originalWriter.write(originalBody);
			originalWriter.close();
			File resourceTempFile = FileManager.getSystemFileManager().newTempFile();
			Writer resourceWriter = new OutputStreamWriter(new FileOutputStream(resourceTempFile), "UTF-8");
			resourceWriter.write(resourceBody);
			resourceWriter.close();
			String aggregatedString = "<?xml version='1.0' ?>"
					+ "<oml:aggregated xmlns:oml='http://velravel.org/ns/200905/VelraVel' "
					+ "xmlns:xi='http://www.w3.org/2001/XInclude'>" + "<xi:include href='"
					+ originalTempFile.getAbsolutePath() + "' />" + "<xi:include href='"
					+ resourceTempFile.getAbsolutePath() + "' />" + "</oml:aggregated>";
			StringReader reader = new StringReader(aggregatedString);
			String result = XMLHelper.serialize(new InputSource(reader));
			// The result goes to the out message only when the pattern allows a reply. The
			// collection header is copied along with it because a new out message does not carry
			// the in headers.
			if (original.getPattern().isOutCapable()) {
				original.getOut().setHeader("collection", collection);
				original.getOut().setBody(result);
			} else
				original.getIn().setBody(result);

		} catch (IOException e) {
			logger.error("Cannot merge the resource's body", e);
			original.setException(e);
		} catch (XMLException e) {
			logger.error("Cannot merge the resource's body", e);
			original.setException(e);
		}
		return original;
	}

}
