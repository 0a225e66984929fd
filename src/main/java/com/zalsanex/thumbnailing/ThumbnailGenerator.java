package com.zalsanex.thumbnailing;

import java.io.File;

import org.w3c.dom.Element;

public interface ThumbnailGenerator {

	public String generateThumbnail(String collection, Element object, File outputFile) throws ThumbnailerException;

	/**
	 * Some thumbnailers are bound to specific types of objects (a group thumbnailer vs a youtube thumbnailer for instance)
	 * @return true if this generator can produce a thumbnail for the object
	 */
	public boolean compatibleFor(Element object);

}
