/*
 * Contract for handling a single XML command request from its context.
 */
package org.velravel.server.api;

import java.io.IOException;

public interface OneXMLCommandProcessor {
	
	void processRequest(XMLCommandContext context) throws IOException;

}
