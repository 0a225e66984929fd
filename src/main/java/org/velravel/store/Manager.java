/*
 * Parses command-line options and runs maintenance, indexing and search against one collection of
 * the document store. The -d directory becomes the data-directory property handed to a
 * StoreBackendFactory, which, with the -c name, yields the collection backend used by every later
 * step. Within one run the options act in a fixed order: -f first, then -i, which reads one XML
 * document from standard input, then -q, which writes search results to standard output. Parse and
 * configuration errors print the usage text, while index and I/O errors only print a stack trace.
 */
package org.velravel.store;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.lucene.index.CorruptIndexException;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;

/**
 * Provide command line access to the document database.
 * 
 */
public class Manager {

    /**
     * Single-letter option names registered in main; each is given with a leading dash on the
     * command line.
     */
    static private final String OPTION_INDEX="i";
    static private final String OPTION_HELP="h";
    static private final String OPTION_STORE_DIRECTORY="d";
    static private final String OPTION_COLLECTION="c";
    static private final String OPTION_QUERY="q";
    static private final String OPTION_FIX="f";
    
    public static void main(String[] args) throws StoreException {

    	
    	
    	Options opt = new Options();
    	opt.addOption(OPTION_HELP, false, "Print help for this application.");
    	opt.addOption(OPTION_QUERY, true, "Query to run on the index.");
    	opt.addOption(OPTION_INDEX, false, "Index object obtained on standard input.");
    	opt.addOption(OPTION_FIX,false, "Try to fix the index by opening it, optimizing it and closing it.");
    	
    	opt.addOption(new Option(OPTION_STORE_DIRECTORY,true,"Target store location"));
    	opt.addOption(new Option(OPTION_COLLECTION,true,"Target collection"));
    	
        try {
			Properties props = new Properties();
			BasicParser parser = new BasicParser();
			CommandLine cl = parser.parse( opt, args);

			// Help takes priority over every other option: it returns before any store is opened.
			if(cl.hasOption(OPTION_HELP) ) {
				usage(opt);
				return;
			}
			
			File baseDir = new File(cl.getOptionValue(OPTION_STORE_DIRECTORY));
			props.setProperty("com.zalsanex.store.dataDirectory", baseDir.getAbsolutePath());
			StoreBackendFactory factory = new StoreBackendFactory();
			factory.setConfigProperties(props);
			factory.setImageConverter(new ThumbnailGenerator());
			
			StoreCollectionBackend store = factory.getCollectionStore(cl.getOptionValue(OPTION_COLLECTION));
			cl.getArgs();
			
			if ( cl.hasOption(OPTION_FIX)) {
				store.fixIndex();
			}
			
			if( cl.hasOption(OPTION_INDEX)) {
				// The writer opens before storing and indexing and still gets optimized and closed
				// when reading or storing the input fails, since the catch below only prints the
				// error.
				store.openIndexWriter();
				try {
					Document doc = XMLObject.wrapObject(System.in).getDocument();
					store.storeObject(doc.getDocumentElement());
					store.indexObject(doc.getDocumentElement());
				} catch (Exception e) {
					e.printStackTrace();
				}
				store.optimizeIndex();
				store.closeIndexWriter();
			}
			if( cl.hasOption(OPTION_QUERY)) {
				Writer writer = new OutputStreamWriter(System.out);
				store.search(cl.getOptionValue(OPTION_QUERY), writer, 1, 100, null, null, false );
			}
		} catch (ParseException e) {
			e.printStackTrace();
			usage(opt);
			return;
		} catch (ConfigurationException e) {
			e.printStackTrace();
			usage(opt);
			return;
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (org.apache.lucene.queryParser.ParseException e) {
			e.printStackTrace();
		}

    }
   
 
    /**
     * Prints the option table under the command name oml-admin to standard output.
     */
    private static void usage(Options opt) {
    	HelpFormatter f = new HelpFormatter();
    	f.printHelp("oml-admin", opt);
		
	}
}
