/*
 * Command-line tool that reports store collections holding more than one security profile object.
 * main parses the options and picks either one collection (-c) or every collection directory found
 * on disk (-a). It then configures the store backend factory with the broker URI and data
 * directory. Next it queries each collection for profile objects, sorted by modified and created
 * date. When more than one profile comes back, it prints their ids and dates. A failure in one
 * collection is printed, and the loop goes on to the next.
 */
package com.zalsanex.blaboum;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.velravel.ns.DublinCore;
import org.velravel.ns.NamespaceHelper;
import org.velravel.ns.OML;
import org.velravel.search.OMLQueryBuilder;
import org.velravel.store.ConfigurationException;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.store.ThumbnailGenerator;
import org.velravel.xml.XMLException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SanityCheck {
	/**
	 * OptionBuilder keeps static state, so each run of withArgName, withLongOpt, hasArg and
	 * withDescription calls must end in create before the next option starts.
	 */
	static Options options = new Options() {
		{
			addOption("a", "all", false, "process all collections");
			OptionBuilder.withArgName("collection");
			OptionBuilder.withLongOpt("collection");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("process only given collection");
			addOption(OptionBuilder.create("c"));
			addOption("h", "help", false, "show this help message");
			OptionBuilder.withArgName("broker");
			OptionBuilder.withLongOpt("broker");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("set broker uri to be used to connect to store");
			addOption(OptionBuilder.create("b"));
			OptionBuilder.withArgName("directory");
			OptionBuilder.withLongOpt("directory");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("set directory containing store");
			addOption(OptionBuilder.create("d"));

		}
	};

	public static void main(String[] args) {
		CommandLineParser parser = new PosixParser();

		// These defaults are used when -d or -b is not given.
		String directory = "/srv/blaboum/Data/";
		String brokerUri = "tcp://localhost:61616?jms.blobTransferPolicy.uploadUrl=file:///tmp/activemq/upload";
		Vector<String> collections = new Vector<String>();
		try {
			CommandLine line = parser.parse(options, args);
			if (line.hasOption("h"))
				printHelp();
			else {
				// After help or either option error, collections stays empty, so the factory is
				// still configured below but the loop does nothing.
				if (line.hasOption("c") && line.hasOption("a")) {
					printHelp();
					System.out.println("--");
					System.out.println("We can't have both --" + options.getOption("a").getLongOpt()
							+ " and --" + options.getOption("c").getLongOpt());
				} else {
					if (!line.hasOption("a") && !line.hasOption("c")) {
						printHelp();
						System.out.println("--");
						System.out.println("We need to have to at least have one of --"
								+ options.getOption("a").getLongOpt() + " or --"
								+ options.getOption("c").getLongOpt());
					} else if (line.hasOption("c"))
						collections.add(line.getOptionValue("c"));
					directory = line.getOptionValue("d", directory);
					brokerUri = line.getOptionValue("b", brokerUri);
					if (line.hasOption("a")) {
						// collections are stored as collections/<first letter>/<second letter>/<collection>
						File[] firsts = new File(directory, "collections").listFiles();
						// listFiles returns null for a missing collections directory, so an empty
						// array stands in. The isDirectory checks skip plain files at the first
						// two levels. Every entry at the third level is taken as a collection
						// name.
						for (File first : firsts != null ? firsts : new File[0])
							for (File second : first.isDirectory() ? first.listFiles() : new File[0])
								for (File collectionDir : second.isDirectory() ? second.listFiles() : new File[0])
									collections.add(collectionDir.getName());
					}
				}
			}

		} catch (ParseException e) {
			// An unknown option or a missing option argument ends the program with an unchecked
			// exception.
			throw new RuntimeException("Unexpected exception:" + e.getMessage());
		}

		Properties props = new Properties();
		props.setProperty("org.apache.activemq.brokerURL", brokerUri);
		props.setProperty("com.zalsanex.store.dataDirectory", directory);
		StoreBackendFactory factory = new StoreBackendFactory();
		try {
			factory.setConfigProperties(props);
			factory.setImageConverter(new ThumbnailGenerator());
		} catch (StoreException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		} catch (ConfigurationException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		}
		for (String collection : collections)
			try {
				StoreCollectionBackend store = StoreCollectionBackend.getCollectionStore(collection);
				OMLQueryBuilder query = new OMLQueryBuilder();
				// Only objects in the security profile category match.
				query.addFilter(OML.categoryField, new String[] { "http://109lab.com/ns/categories/security/profile" });
				query.addSort(DublinCore.modifiedField);
				query.addSort(DublinCore.createdField);
				XMLObject xmlResults = store.search(query.create(), 1, 10, query.getLuceneSort(),
						false);
				Document doc = xmlResults.getDocument();
				// Each matching object appears as an oml:object child of the oml:object-list root.
				NodeList nl = XMLHelper.xpathLookupNodes(new NamespaceHelper(), doc,
						"/oml:object-list/oml:object");
				// Zero or one profile prints nothing, so only collections with duplicates show up
				// in the output.
				if (nl.getLength() > 1) {
					// more than one profile
					System.out.println("Collection " + collection + " has more than one profile");
					// Each line shows the index, the store id, and the Dublin Core modified and
					// created attributes, so the duplicates can be compared.
					for (int i = 0; i < nl.getLength(); i++) {
						Element el = (Element) nl.item(i);
						System.out.println(" ("+i+ ") "
								+ el.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "store-id") + " modified="
								+ el.getAttributeNS("http://purl.org/dc/terms", "modified")
								+ " created="
								+ el.getAttributeNS("http://purl.org/dc/terms", "created"));
					}
				}
			} catch (StoreException e) {
				// Each exception type is caught inside the loop, so a bad collection does not stop
				// the remaining ones.
				System.err.println("Error processing collection " + collection);
				e.printStackTrace();
			} catch (IOException e) {
				System.err.println("Error processing collection " + collection);
				e.printStackTrace();
			} catch (XMLException e) {
				System.err.println("Error processing collection " + collection);
				e.printStackTrace();
			} catch (XPathExpressionException e) {
				System.err.println("Error processing collection " + collection);
				e.printStackTrace();
			}

	}

	public static void printHelp() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("SanityCheck", options, true);
	}

}
