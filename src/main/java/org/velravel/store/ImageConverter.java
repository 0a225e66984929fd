package org.velravel.store;

import java.awt.Dimension;
import java.io.File;

import magick.MagickException;

/**
 * Convert image files between formats and sizes.
 * 
 **/
public interface ImageConverter {

	/**
	 * Convert an image from one format to another
	 * 
	 * @param source
	 *          Source image
	 * @param target
	 *          Where to save target image
	 * @param targetFmt
	 *          Target format. One of those found at
	 *          http://www.imagemagick.org/script/formats.php
	 * @return True if the image was successfully converted.
	 * @throws MagickException
	 */
	boolean convertImage(File source, File target, String targetFmt)
			throws MagickException;

	/**
	 * Convert the given image into an image with given size
	 * 
	 * @param source
	 *          Source image file
	 * @param target
	 *          Where to store target image
	 * @param size
	 *          Size of resulting image
	 * @return True if the image was successfully generated.
	 * @throws MagickException
	 */
	boolean convertImage(File source, File target, Dimension size)
			throws MagickException;

}
