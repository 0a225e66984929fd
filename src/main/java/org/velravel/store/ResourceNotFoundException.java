/*
 * Checked exception that keeps the URI of the resource that could not be found.
 */
package org.velravel.store;

import java.net.URI;

public class ResourceNotFoundException extends Exception {

	URI resource;
	
	public ResourceNotFoundException(URI name) {
		super();
		resource=name;
	}

	private static final long serialVersionUID = 1L;

}
