/*
 * Checked exception for configuration errors, made from a message or around a causing exception.
 */
package org.velravel.store;

public class ConfigurationException
extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(Exception e) {
		super(e);
	}

	public ConfigurationException(String message) {
		super(message);
	}
}
