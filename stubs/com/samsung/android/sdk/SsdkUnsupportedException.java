package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung device SDK's exception for a device that lacks a feature.
 */
public class SsdkUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
