/*
 * Opens an http or https station URL with HttpURLConnection and hands out its body stream and
 * content type. setUri must come before connect. connect must come before getContentType or
 * getConnection, which read what connect stored.
 */
package com.talbevo.chilloutradio.transport;

import android.net.Uri;

import com.talbevo.chilloutradio.bean.UriBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The transport for http and https URLs.
 */
public class HttpTransport extends AbsTransport {
    private HttpURLConnection connection;
    private InputStream stream;

    @Override
    public UriBean createUri(Uri uri) {
        return new UriBean(uri);
    }

    @Override
    public void connect() throws IOException {
        connection = (HttpURLConnection) new URL(uri.getUri().toString()).openConnection();
        stream = connection.getInputStream();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public InputStream getConnection() {
        return stream;
    }

    @Override
    public void close() {
        // connection is still null before connect, so close may be called even when connect never
        // ran.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
