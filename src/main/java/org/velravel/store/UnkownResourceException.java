/*
 * Checked exception whose message is the given resource id.
 */
package org.velravel.store;

public class UnkownResourceException
extends Exception {

	private static final long serialVersionUID = 1L;
	
	public UnkownResourceException(String resourceId) {
		super(resourceId);
	}

}
