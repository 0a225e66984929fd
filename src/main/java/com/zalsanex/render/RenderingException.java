/*
 * Checked rendering exception built around either a causing exception or a message.
 */
package com.zalsanex.render;

public class RenderingException extends Exception {
	public RenderingException(Exception e) {
		super(e);
	}

	public RenderingException(String message) {
		super(message);
	}
}
