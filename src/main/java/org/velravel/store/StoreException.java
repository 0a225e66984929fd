/*
 * Checked error for store operations, carrying either a message or another exception.
 */
package org.velravel.store;

public class StoreException
extends Exception {

	private static final long serialVersionUID = 5891671545982195705L;
	
	public StoreException(Exception e) {
		super(e);
	}

	public StoreException(String message) {
		super(message);
	}
}
