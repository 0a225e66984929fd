/*
 * Checked exception whose message names the unknown resource service it was given.
 */
package com.zalsanex.connect;

public class UnknownService extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownService(String service) {
		super("Unknown resource service " + service);
	}
}
