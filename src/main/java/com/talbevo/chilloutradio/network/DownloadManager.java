package com.talbevo.chilloutradio.network;

import com.talbevo.chilloutradio.exceptions.BadGatewayException;
import com.talbevo.chilloutradio.exceptions.GatewayTimeoutException;
import com.talbevo.chilloutradio.exceptions.ServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET downloads.
 */
public class DownloadManager {

    /**
     * Opens the body of a GET request. 502, 504 and the other 5xx answers have their own
     * exceptions; a failed connection or another error answer throws IOException.
     */
    public static InputStream getStreamHttpGETRequest(String url) throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_BAD_GATEWAY) throw new BadGatewayException();
        if (code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) throw new GatewayTimeoutException();
        if (code >= 500) throw new ServerErrorException();
        return connection.getInputStream();
    }
}
