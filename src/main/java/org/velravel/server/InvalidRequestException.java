/*
 * Checked exception holding a reason and the subject it refers to, reported by getMessage as
 * "reason (subject)".
 */
package org.velravel.server;

public class InvalidRequestException extends Exception {
	private static final long serialVersionUID = 1L;
	String reason;
	String subject;
	public InvalidRequestException(String reason, String subject)
	{
		this.reason = reason;
		this.subject = subject;
	}
	@Override
	public String getMessage(){
		return reason+" ("+subject+")";
	}
}
