/*
 * Checked exception whose only behavior is passing its message to Exception.
 */
package com.dynatrace.protocols.mobile.sessionreplay.exceptions;

public class InvalidTypeException extends Exception {
    public InvalidTypeException(String message) {
        super(message);
    }
}
