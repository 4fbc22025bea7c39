package com.talbevo.chilloutradio.bean;

import android.net.Uri;

/**
 * A station URL as a transport takes it.
 */
public class UriBean {
    private final Uri uri;

    public UriBean(Uri uri) {
        this.uri = uri;
    }

    public String getProtocol() {
        return uri.getScheme();
    }

    public Uri getUri() {
        return uri;
    }
}
