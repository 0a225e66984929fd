/*
 * Checked exception that carries another exception as its cause.
 */
package com.zalsanex.connect;

public class UnauthorizedException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnauthorizedException(Exception e) {
		super(e);
	}
}
