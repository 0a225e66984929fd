/*
 * Checked exception for thumbnail failures, wrapping a cause or carrying a message.
 */
package com.zalsanex.thumbnailing;

public class ThumbnailerException extends Exception {
        
    public ThumbnailerException(Exception e) {
        super(e);
    }

    public ThumbnailerException(String message) {
		super(message); 
	}

}
