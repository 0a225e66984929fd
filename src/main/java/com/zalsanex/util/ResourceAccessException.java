/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.zalsanex.util;

public class ResourceAccessException extends Exception {

    private static final long serialVersionUID = 7095147307648656508L;

    public ResourceAccessException(Exception e) {
        super(e);
    }
}
