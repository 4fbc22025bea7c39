/*
 * Checked exception, with no message or cause, for an HTTP 504 answer.
 */
package com.talbevo.chilloutradio.exceptions;

/**
 * The server answered 504.
 */
public class GatewayTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;
}
