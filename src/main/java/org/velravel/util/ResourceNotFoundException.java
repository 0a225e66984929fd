package org.velravel.util;

/**
 * Thrown when a requested resource cannot be found
 */
public class ResourceNotFoundException extends Exception {

	public ResourceNotFoundException(String resource) {
		super(resource);
	}
}
