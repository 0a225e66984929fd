/*
 * Lifecycle contract for XML command handlers: configured by init, serving requests that may lack
 * a command, released by shutdown.
 */
package org.velravel.server.api;

import java.io.IOException;
import java.util.Properties;

import org.velravel.store.ConfigurationException;

public interface XMLCommandProcessor {

	void processRequest(XMLCommandContext context)
			throws CommandNotFoundException, IOException;

	void init(Properties properties) throws ConfigurationException;

	void shutdown();

}
