package com.talbevo.chilloutradio.classes;

/**
 * One entry of a station's "bitrates" array: the rate, its stream URL and the player it is for.
 */
public class Bitrate {
    private final String rate;
    private final String url;
    private final String player;

    public Bitrate(String rate, String url, String player) {
        this.rate = rate;
        this.url = url;
        this.player = player;
    }

    public String getBitrate() {
        return rate;
    }

    public String getUrl() {
        return url;
    }
}
