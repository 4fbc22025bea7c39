/*
 * Downloads station data as JSON text over HTTP GET through DownloadManager and turns it into
 * StationModel lists. getStations and getJsonStatus share one parse path, each with its own fixed
 * address. That path reads the whole UTF-8 response and cuts out a bracketed array with a regex.
 * It then builds one StationModel per array object from that object's first bitrate entry.
 * getStream instead returns just the first line of any URL.
 */
package com.talbevo.chilloutradio;

import com.talbevo.chilloutradio.classes.Bitrate;
import com.talbevo.chilloutradio.classes.StationModel;
import com.talbevo.chilloutradio.exceptions.BadGatewayException;
import com.talbevo.chilloutradio.exceptions.GatewayTimeoutException;
import com.talbevo.chilloutradio.exceptions.ServerErrorException;
import com.talbevo.chilloutradio.network.DownloadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API2 {
    /**
     * Remote file read by getStations.
     */
    private static final String URL_STATIONS = "http://www.mediafire.com/download/o4og10nwknw2fwi/chilloutradio.json";
    /**
     * Remote file read by getJsonStatus.
     */
    private static final String JSON_LINK = "http://www.mediafire.com/download/aixcva1ex183gg2/chilloutradiostatus.json";
    private static final String HTTP_HOST = "http://www.mediafire.com";

    /**
     * Returns only the first line of the response, or null when the body is empty; closing the
     * reader also closes the download stream.
     */
    public static String getStream(String url) throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException {
        //get stream of file
        InputStream in = DownloadManager.getStreamHttpGETRequest(url);

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 64 * 1024);
        String line = reader.readLine();
        reader.close();

        return line;
    }
    /**
     * Downloads the station list and parses the first JSON array found in it.
     *
     * @return list of stations, empty if no array was found
     */
    public static List<StationModel> getStations() throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException, PatternSyntaxException, JSONException {
        List<StationModel> result = new ArrayList<StationModel>();

        //get stream of file
        InputStream in = DownloadManager.getStreamHttpGETRequest(URL_STATIONS);
        // A missing stream is reported as a server error before any reader wraps it.
        if(in==null) throw new ServerErrorException();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 64 * 1024);

        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back; the regex below relies
                // on these line boundaries.
                sb.append(line + "\n");
            }
        } finally {
            // The raw stream is closed even when reading fails part way.
            in.close();
        }

        // Without DOTALL the dot never crosses a newline, so the match starts at the first '[' and
        // greedily ends at the last ']' on that same line. For example, the line `x =
        // [{"id":"1"}];` yields `[{"id":"1"}]`, so the whole array must sit on one line.
        Pattern pattern = Pattern.compile("(\\[.*\\])");
        Matcher matcher = pattern.matcher(sb.toString());

        // No bracketed span means an empty list is returned, not an exception.
        if (matcher.find()) {
            // Text that is not a valid JSON array throws JSONException out of this method.
            JSONArray array = new JSONArray(matcher.group(1));

            //Parse array
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                // Each station object must carry a "bitrates" array, otherwise JSONException is
                // thrown.
                JSONArray bitrates = obj.getJSONArray("bitrates");

                List<Bitrate> bitratelist = new ArrayList<Bitrate>();

                for (int j = 0; j < bitrates.length(); j++) {
                    // Every bitrate entry needs "rate", "url" and "player" strings.
                    JSONObject obj2 = bitrates.getJSONObject(j);
                    //Create bitrate object and add it to arraylist
                    Bitrate bitrate = new Bitrate(obj2.getString("rate"), obj2.getString("url"), obj2.getString("player"));
                    bitratelist.add(bitrate);
                }

                // Only the first bitrate feeds the station's URL and rate; an empty "bitrates"
                // array throws IndexOutOfBoundsException. Station keys are case-sensitive, with
                // "Country" and "Type" capitalised.
                Bitrate bt = bitratelist.get(0);

                //Create station object and add it to updated list
                StationModel station = new StationModel(obj.getString("id"), obj.getString("name"), bt.getUrl(), bt.getBitrate(), obj.getString("Country"), obj.getString("Type"));
                result.add(station);
            }
        }
        //Return list of station objects
        return result;
    }

    /**
     * Downloads the status file and parses it the same way as the station list.
     */
    public static List<StationModel> getJsonStatus() throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException, PatternSyntaxException, JSONException {
        // Same parse as getStations; only the source address and the 16 KB reader buffer differ.
        List<StationModel> result = new ArrayList<StationModel>();

        //get stream of file
        InputStream in = DownloadManager.getStreamHttpGETRequest(JSON_LINK);
        // A null stream becomes ServerErrorException, as in getStations.
        if(in==null) throw new ServerErrorException();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 16 * 1024);

        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            in.close();
        }

        // Same single-line, greedy array match as in getStations.
        Pattern pattern = Pattern.compile("(\\[.*\\])");
        Matcher matcher = pattern.matcher(sb.toString());

        if (matcher.find()) {
            JSONArray array = new JSONArray(matcher.group(1));

            //Parse array
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                JSONArray bitrates = obj.getJSONArray("bitrates");

                List<Bitrate> bitratelist = new ArrayList<Bitrate>();

                for (int j = 0; j < bitrates.length(); j++) {
                    JSONObject obj2 = bitrates.getJSONObject(j);
                    //Create bitrate object and add it to arraylist
                    Bitrate bitrate = new Bitrate(obj2.getString("rate"), obj2.getString("url"), obj2.getString("player"));
                    bitratelist.add(bitrate);
                }

                // The first bitrate entry decides the station URL; an empty list throws here too.
                Bitrate bt = bitratelist.get(0);

                //Create station object and add it to updated list
                StationModel station = new StationModel(obj.getString("id"), obj.getString("name"), bt.getUrl(), bt.getBitrate(), obj.getString("Country"), obj.getString("Type"));
                result.add(station);
            }
        }
        //Return list of station objects
        return result;
    }
}
