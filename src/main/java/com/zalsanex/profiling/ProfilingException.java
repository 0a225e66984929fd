/*
 * Checked profiling exception that carries the underlying MagickException as its cause.
 */
package com.zalsanex.profiling;

import magick.MagickException;

public class ProfilingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProfilingException(MagickException e) {
		super(e);
	}

}
