package net.sourceforge.jplaylistparser.parser;

import net.sourceforge.jplaylistparser.playlist.Playlist;

import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for jplaylistparser's AutoDetectParser (the library is not served from a registry).
 * It reads pls, m3u and xspf playlists, told apart by the URL's extension or the content type.
 */
public class AutoDetectParser {

    public void parse(String uri, String mimeType, InputStream stream, Playlist playlist) throws IOException {
        String kind = (uri.substring(uri.lastIndexOf('.') + 1) + " " + mimeType).toLowerCase(Locale.ROOT);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        if (kind.contains("xspf")) {
            try {
                NodeList locations = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body.toByteArray())).getElementsByTagName("location");
                for (int i = 0; i < locations.getLength(); i++) {
                    add(playlist, locations.item(i).getTextContent());
                }
            } catch (Exception e) {
                throw new IOException("Not an xspf playlist: " + uri, e);
            }
            return;
        }
        // Only pls and m3u lines are read here, so any other kind of playlist is left empty,
        // though the library also parses formats such as asx.
        for (String line : new String(body.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
            line = line.trim();
            if (kind.contains("pls")) {
                // [playlist] / File1=... / Title1=... / Length1=...
                if (line.matches("(?i)file\\d+=.*")) add(playlist, line.substring(line.indexOf('=') + 1));
            } else if (kind.contains("m3u") || kind.contains("mpegurl")) {
                if (!line.isEmpty() && !line.startsWith("#")) add(playlist, line);
            }
        }
    }

    private static void add(Playlist playlist, String uri) {
        playlist.getPlaylistEntries().add(Collections.singletonMap("uri", uri.trim()));
    }
}
