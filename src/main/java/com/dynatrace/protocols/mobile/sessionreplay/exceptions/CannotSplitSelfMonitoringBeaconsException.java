/*
 * Checked exception without a message, raised when a self-monitoring beacon would need splitting.
 */
package com.dynatrace.protocols.mobile.sessionreplay.exceptions;

public class CannotSplitSelfMonitoringBeaconsException extends Exception {
}
