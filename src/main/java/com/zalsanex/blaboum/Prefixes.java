/*
 * Maps short prefixes to category namespace URIs through one shared NamespaceHelper, filled once
 * when the class loads. It also rewrites "prefix-name" strings into "{uri}name" form.
 */
package com.zalsanex.blaboum;

import org.velravel.ns.NamespaceHelper;

public class Prefixes{

	static NamespaceHelper nh = new NamespaceHelper(){
		{
		
			associate("person","http://velravel.org/ns/Categories/people");
			associate("event","http://velravel.org/ns/Categories/events");
			associate("location","http://velravel.org/ns/Categories/locations");
			associate("memory","http://109lab.com/ns/categories/content/memory");
			associate("story","http://109lab.com/ns/categories/content/story");
			associate("notebook","http://109lab.com/ns/categories/content/notebook");
			associate("impt","http://109lab.com/ns/categories/impress/template");

		}
	};
	
	public static String uri(String prefix){
		return nh.uri(prefix);
	}
	
	public static String prefix(String uri){
		return nh.prefix(uri);
	}
	
	public static String uriName(String prefixName){
		int i = prefixName.indexOf('-');
		if(i>=0){
			String prefix = prefixName.substring(0,i);
			String result = '{'+uri(prefix)+'}'+prefixName.substring(i+1);
			return result;
		}
		// A name without a hyphen gives an empty result instead of a qualified name.
		return "";
	}
}
