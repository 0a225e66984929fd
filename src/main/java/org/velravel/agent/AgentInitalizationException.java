/*
 * Checked exception for agent setup failures; the wrapping form keeps the cause and prefixes its
 * localized message with "Caused by".
 */
package org.velravel.agent;

public class AgentInitalizationException extends Exception{
    private static final long serialVersionUID = 5302429822164044061L;

    public AgentInitalizationException(Exception e) {
        super("Caused by "+e.getLocalizedMessage(), e);
    }

    public AgentInitalizationException(String message) {
        super(message);
    }
}
