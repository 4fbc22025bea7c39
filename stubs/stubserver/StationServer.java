package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Stand-in for the station-list host and the radio stations, which can't be reached from here: a
 * small HTTP server that serves the files of one folder by the request's path, whatever host the
 * request names. The app reaches it through the JVM's proxy setting (http.proxyHost and
 * http.proxyPort), so no URL in the code or in the station list changes.
 */
public class StationServer implements HttpHandler {
    private final File root;
    private final HttpServer server;

    /** Starts serving root on a free port of this machine. */
    public StationServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Points the JVM's plain-http proxy setting at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A proxy gets absolute-form URIs (http://host/path); only the path names the file.
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "pls": return "audio/x-scpls";
            case "m3u": return "audio/x-mpegurl";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "xspf": return "application/xspf+xml";
            case "asx": return "video/x-ms-asf";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }
}
