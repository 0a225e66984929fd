/*
 * Checked exception naming a missing command as scope:action.
 */
package org.velravel.server.api;

public class CommandNotFoundException extends Exception {
	private static final long serialVersionUID = -4426783494560664367L;

	public CommandNotFoundException(String scope, String action) {
		super(scope + ':' + action);
	}

}
