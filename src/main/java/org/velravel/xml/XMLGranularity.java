package org.velravel.xml;

/**
 * Json description granularity
 *
 */
public class XMLGranularity {
	// JSON member is a reference 
	public final static int REFERENCE = 0;
	// JSON member is an object including only attributes in JSON metarepresentation
	public final static int ATTRIBUTES = 1;
	// JSON member is an object including only elements in JSON metarepresentation
	public final static int ELEMENTS = 2;
	// JSON member is an object fully serialized in JSON - recursive 
	public final static int CLOSURE = 3;
}
