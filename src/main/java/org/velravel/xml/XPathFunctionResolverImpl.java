/*
 * Resolves XPath extension functions by namespace and local name from a map, preferring an entry
 * keyed for the exact argument count and otherwise using one keyed by name alone.
 */
package org.velravel.xml;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

public class XPathFunctionResolverImpl implements XPathFunctionResolver {

	HashMap<String, XPathFunction> functions = new HashMap<String, XPathFunction>(){{
		put("{http://velravel.org/ns/xpath/functions}dateDMY", new DMYDate());
	}};
		
	@Override
	public XPathFunction resolveFunction(QName functionName, int arity) {
		String fullName = "{"+functionName.getNamespaceURI()+"}"+functionName.getLocalPart();
		// For example, dateDMY called with one argument first tries "{ns}dateDMY/1", then the bare
		// "{ns}dateDMY" key under which it is registered; null results when neither key exists.
		XPathFunction func = functions.get(fullName+"/"+arity);
		if(func == null) {
			func = functions.get(fullName);
		}
		return func;
	}

}
