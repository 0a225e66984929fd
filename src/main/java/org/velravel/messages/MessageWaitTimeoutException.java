package org.velravel.messages;

/**
 * No reply arrived within the publisher's timeout
 */
public class MessageWaitTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageWaitTimeoutException(String message) {
		super(message);
	}
}
