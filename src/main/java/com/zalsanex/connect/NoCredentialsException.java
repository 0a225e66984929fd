/*
 * Checked exception that carries the name of a service for which credentials were not available.
 */
package com.zalsanex.connect;

public class NoCredentialsException extends Exception {
	String service;
	
	public NoCredentialsException(String service) {
		this.service = service;
	}
	
	String getService() {
		return service;
	}
}
