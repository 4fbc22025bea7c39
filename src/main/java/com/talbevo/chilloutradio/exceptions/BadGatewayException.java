/*
 * Checked exception, with no message or cause, for an HTTP 502 answer.
 */
package com.talbevo.chilloutradio.exceptions;

/**
 * The server answered 502.
 */
public class BadGatewayException extends Exception {
    private static final long serialVersionUID = 1L;
}
