/*
 * Contract for running a datasource wrapper for a user, workspace and source under a
 * configuration.
 */
package org.velravel.wrapper;

import java.io.IOException;

import org.velravel.store.Configuration;
import org.velravel.store.ConfigurationException;

public interface WrapperExecutor {
	
	public boolean runDatasourceWrapper(Configuration config,
			String user, String workspace, String source) throws IOException, ConfigurationException;
	
}
