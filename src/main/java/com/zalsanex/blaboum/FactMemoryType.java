/*
 * Holds one shared mutable static string field, initially empty.
 */
package com.zalsanex.blaboum;

public class FactMemoryType{


	public static String firstTime="";
}
