/*
 * An immutable value for one station, serializable so that whole lists of stations can be written
 * and read back with object streams. Equality and hash use all six fields. Two stations with the
 * same id but a different name or URL are therefore unequal, and an edited station gets a new
 * hash.
 */
package com.talbevo.chilloutradio.classes;

import java.io.Serializable;
import java.util.Objects;

/**
 * One radio station of the list. Lists of stations are saved with ObjectOutputStream, and the
 * playing row is found again by hashCode, so equality and hash come from the fields.
 */
public class StationModel implements Serializable {
    /**
     * Changing this value makes lists saved earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String url;
    private final String bitrate;
    private final String country;
    private final String type;

    public StationModel(String id, String name, String url, String bitrate, String country, String type) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.bitrate = bitrate;
        this.country = country;
        this.type = type;
    }

    public String getID() {
        return id;
    }

    public String getStationName() {
        return name;
    }

    public String getStreamingUrl() {
        return url;
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof StationModel)) return false;
        StationModel s = (StationModel) o;
        // Objects.equals lets any field be null, and two nulls count as equal.
        return Objects.equals(id, s.id) && Objects.equals(name, s.name) && Objects.equals(url, s.url)
                && Objects.equals(bitrate, s.bitrate) && Objects.equals(country, s.country) && Objects.equals(type, s.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, url, bitrate, country, type);
    }
}
