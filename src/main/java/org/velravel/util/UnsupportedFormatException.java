/*
 * Checked exception whose message is the format string given to its constructor.
 */
package org.velravel.util;

public class UnsupportedFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedFormatException(String wantedFormat) {
		super(wantedFormat);
	}

}
