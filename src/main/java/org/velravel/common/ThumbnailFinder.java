/*
 * Maps a DOM element to a string naming its thumbnail resource.
 */
package org.velravel.common;

import org.w3c.dom.Element;

public interface ThumbnailFinder {
	String lookupThumbnailResource(Element object);
}
