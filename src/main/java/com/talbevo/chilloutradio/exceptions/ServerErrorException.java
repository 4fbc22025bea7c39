package com.talbevo.chilloutradio.exceptions;

/**
 * The server answered with another 5xx status, or with no body.
 */
public class ServerErrorException extends Exception {
    private static final long serialVersionUID = 1L;
}
