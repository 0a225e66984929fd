/*
 * Holds one static NamespaceHelper whose instance initializer binds the prefix imp when the class
 * loads, and hands it out as a shared NamespaceContext.
 */
package org.velravel.common;

import javax.xml.namespace.NamespaceContext;

import org.velravel.ns.NamespaceHelper;

public class TermFactory {

	static NamespaceHelper nh = new NamespaceHelper () {
		// associate prefix with namespace
		{
			associate ("imp","http://vendor.example/ns/2011/impress");
		}
	};
	
	public static NamespaceContext getNamespaceContext () {
		return nh;
	}
	
}
