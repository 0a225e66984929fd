/*
 * Contract for objects that write their whole rendered output to a given Writer.
 */
package org.velravel.store;

import java.io.IOException;
import java.io.Writer;

public interface OMLRenderer {
	public void render(Writer writer) throws IOException;
}
