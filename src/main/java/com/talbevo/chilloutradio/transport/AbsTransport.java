package com.talbevo.chilloutradio.transport;

import android.net.Uri;

import com.talbevo.chilloutradio.bean.UriBean;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a station URL to find out what it serves.
 */
public abstract class AbsTransport {
    protected UriBean uri;

    public void setUri(UriBean uri) {
        this.uri = uri;
    }

    public abstract UriBean createUri(Uri uri);

    public abstract void connect() throws IOException;

    /** The content type that the server named, or null. */
    public abstract String getContentType();

    /** The body of the answer, for the playlist parser. */
    public abstract InputStream getConnection();

    public abstract void close();
}
