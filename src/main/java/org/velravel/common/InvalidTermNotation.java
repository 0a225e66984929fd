/*
 * Checked exception for a malformed term notation, built either from the offending text or by
 * wrapping a URISyntaxException.
 */
package org.velravel.common;

import java.net.URISyntaxException;

public class InvalidTermNotation extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidTermNotation (String shortNotation) {
		super (shortNotation);
	}

	public InvalidTermNotation(URISyntaxException e) {
		super (e);
	}
}
