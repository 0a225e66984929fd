package com.zalsanex.blaboum;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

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
	static Logger logger = Logger.getLogger(com.zalsanex.blaboum.XMLMergeAggregationStrategy.class);

	@Override
	public Exchange aggregate(Exchange original, Exchange resource) {
		if (original == null)
			return resource; // first exchange of an aggregation
		String originalBody = original.getIn().getBody(String.class);
		String resourceBody = resource.getIn().getBody(String.class);
		String collection;

		collection = original.getIn().getHeader("collection", String.class);

		try {
			File originalTempFile = FileManager.getSystemFileManager().newTempFile();
			FileWriter originalWriter = new FileWriter(originalTempFile);
			originalWriter.write(originalBody);
			originalWriter.close();
			File resourceTempFile = FileManager.getSystemFileManager().newTempFile();
			FileWriter resourceWriter = new FileWriter(resourceTempFile);
			resourceWriter.write(resourceBody);
			resourceWriter.close();
			String aggregatedString = "<?xml version='1.0' ?>"
					+ "<oml:aggregated xmlns:oml='http://velravel.org/ns/200905/VelraVel' "
					+ "xmlns:xi='http://www.w3.org/2001/XInclude'>" + "<xi:include href='"
					+ originalTempFile.getAbsolutePath() + "' />" + "<xi:include href='"
					+ resourceTempFile.getAbsolutePath() + "' />" + "</oml:aggregated>";
			StringReader reader = new StringReader(aggregatedString);
			String result = XMLHelper.serialize(new InputSource(reader));
			if (original.getPattern().isOutCapable()) {
				original.getOut().setHeader("collection", collection);
				original.getOut().setBody(result);
			} else
				original.getIn().setBody(result);

		} catch (IOException e) {
			logger.error(e.getStackTrace());
		} catch (XMLException e) {
			logger.error(e.getStackTrace());
		}
		return original;
	}

}
