package org.velravel.agent;

/**
 * Exception signalling an invalid lock.
 */
public class InvalidLockException extends Exception{

    InvalidLockException(String message) {
        super(message);
    }
}
