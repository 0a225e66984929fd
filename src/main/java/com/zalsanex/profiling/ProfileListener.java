/*
 * Callback receiving profile properties as namespace, prefix, attribute and cleaned value.
 */
package com.zalsanex.profiling;

public interface ProfileListener {
	public void setProperty(String ns, String prefix, String attribute,
			String cleanedValue);
}
