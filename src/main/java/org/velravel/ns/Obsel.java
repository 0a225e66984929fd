/*
 * Defines the obsel prefix, its namespace and six attribute-name constants. The class holds no
 * logic and is only read for these values.
 */
package org.velravel.ns;

/**
 * Constants used by OML
 */
public class Obsel {

	public final static String PREFIX = "obsel";
	public final static String XMLNS = "http://www.velravel.org/ns/trace/obsel";

	
	public final static class Attributes {
		public final static String user = "user";
		public final static String begin = "begin";
		public final static String end = "end";
		public final static String type = "type";
		public final static String object = "object";
		public final static String subject = "subject";
	};
	
	

	
	

}
