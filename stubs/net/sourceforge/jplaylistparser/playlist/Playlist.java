package net.sourceforge.jplaylistparser.playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for jplaylistparser's Playlist (the library is not served from a registry): the
 * entries that a parser found, each a map whose "uri" is the entry's address.
 */
public class Playlist {
    private final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();

    public List<Map<String, String>> getPlaylistEntries() {
        return entries;
    }
}
