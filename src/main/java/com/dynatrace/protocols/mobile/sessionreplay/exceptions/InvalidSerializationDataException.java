/*
 * Checked exception with a message, raised when builder fields cannot form a valid beacon.
 */
package com.dynatrace.protocols.mobile.sessionreplay.exceptions;

public class InvalidSerializationDataException extends Exception {
    public InvalidSerializationDataException(String message) {
        super(message);
    }
}
