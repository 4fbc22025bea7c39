package com.talbevo.chilloutradio.transport;

import android.net.Uri;

/**
 * Turns station URLs into Uris and finds the transport for their scheme.
 */
public class TransportFactory {

    /** The text as a Uri, or null where it is no URL (such a station carries a message there). */
    public static Uri getUri(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() == null || uri.getHost() == null ? null : uri;
    }

    /** A new transport for the scheme; IllegalArgumentException where no transport takes it. */
    public static AbsTransport getTransport(String scheme) {
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return new HttpTransport();
        }
        throw new IllegalArgumentException("No transport for " + scheme);
    }
}
