/*
 * Tests the station list by editing the JSON files under www that the app fetches, then launching
 * or restarting the activity and reading back the rows, the message view, the latest toast and the
 * default shared preferences. servedList is the station list itself. status is a one-row file
 * whose bitrate rate carries a list version and whose Type carries an app version. A restart lets
 * the start-up path see a changed file, while the update menu action refreshes the list during a
 * run.
 */
package com.talbevo.chilloutradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The station list, its refresh and the status check. */
public class StationListTest extends AppTest {
    /**
     * The expected rows are a "Radio stations" heading followed by the station names in
     * alphabetical order.
     */
    static final List<String> SAMPLE_ROWS = Arrays.asList("Radio stations", "Ambient Sunrise", "Beach Chill",
            "Cafe Web", "Coral FM", "Deep Lounge", "Harbour Live", "Lost Signal", "Moon Jazz", "Night Drive", "Velvet Jazz");

    private File servedList() {
        return new File(www, "download/o4og10nwknw2fwi/chilloutradio.json");
    }

    private File status() {
        return new File(www, "download/aixcva1ex183gg2/chilloutradiostatus.json");
    }

    private String message() {
        TextView message = activity.findViewById(R.id.activity_radio_message);
        // A hidden message view gives null, so assertEquals(null, message()) checks that no error
        // is shown.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    /** Puts a station into the served list, as a new list version would. */
    private void addToServedList(String name) throws IOException {
        String json = new String(Files.readAllBytes(servedList().toPath()));
        // Prepends a station with id 50: json.substring(1) drops the array's opening '[' and keeps
        // the rest. The file must therefore start with '[' and already hold an entry, or the added
        // comma leaves invalid JSON.
        Files.write(servedList().toPath(), ("[{\"id\":\"50\",\"name\":\"" + name + "\",\"bitrates\":[{\"rate\":\"128\","
                + "\"url\":\"http://zen.example/stream/silence.mp3\",\"player\":\"Vitamio\"}],\"Country\":\"JP\",\"Type\":\"Ambient\"},"
                + json.substring(1)).getBytes());
    }

    private void setStatus(String listVersion, String appVersion) throws IOException {
        // Rewrites the whole status file. For setStatus("2", "1") the row's rate is "2" and its
        // Type is "1".
        Files.write(status().toPath(), ("[{\"id\":\"status\",\"name\":\"status\",\"bitrates\":[{\"rate\":\"" + listVersion
                + "\",\"url\":\"\",\"player\":\"\"}],\"Country\":\"NA\",\"Type\":\"" + appVersion + "\"}]").getBytes());
    }

    private boolean flag(int key) {
        // A preference that was never written reads as false.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(key), false);
    }

    @Test
    public void firstStartDownloadsAndSavesTheSortedList() {
        launch();
        assertEquals(SAMPLE_ROWS, rows());
        assertTrue(new File(activity.getFilesDir(), "radiostations.object").exists());
    }

    @Test
    public void laterStartReadsTheSavedList() {
        launch();
        // With the served file gone no download can succeed, so rows after the restart can only
        // come from the saved list.
        servedList().delete();
        restart();
        assertEquals(SAMPLE_ROWS, rows());
        assertEquals(null, message());
    }

    @Test
    public void updateDownloadsTheListAgain() throws IOException {
        launch();
        addToServedList("Zen Garden");
        menu(R.id.action_update);
        // The refresh does not finish at once, so the test waits for the new row instead of
        // asserting straight away.
        waitFor(() -> rows().contains("Zen Garden"));
    }

    @Test
    public void failedUpdatePutsTheOldListBack() {
        launch();
        servedList().delete();
        // This update must fail. The old rows are expected both now and after a restart, so a
        // failed refresh must not lose the saved copy.
        menu(R.id.action_update);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertEquals(SAMPLE_ROWS, rows());
        restart();
        assertEquals(SAMPLE_ROWS, rows());
    }

    @Test
    public void failedFirstDownloadShowsWhatWentWrong() throws IOException {
        servedList().delete();
        launch();
        assertEquals(activity.getString(R.string.error_io), message());
        assertEquals(activity.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());

        // An entry with only an id must give the JSON error, not the I/O one.
        Files.write(servedList().toPath(), "[{\"id\":\"1\"}]".getBytes());
        restart();
        assertEquals(activity.getString(R.string.error_json), message());

        for (int code : new int[] {502, 504, 503}) {
            // Port 0 lets the system pick a free port.
            HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            failing.createContext("/", exchange -> {
                // Each request gets the given status code, and -1 means the response has no body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
            failing.start();
            // Sets the http.proxyPort system property to this server's port, expecting the
            // restarted app's request to reach it.
            System.setProperty("http.proxyPort", Integer.toString(failing.getAddress().getPort()));
            restart();
            // Stopped only after the restart, so the server is still answering while the app
            // starts.
            failing.stop(0);
            assertEquals("answer " + code, activity.getString(R.string.error_server), message());
        }
    }

    @Test
    public void newerListVersionRefreshesTheNextStart() throws IOException {
        launch();
        setStatus("2", "1");
        // The first restart only records the newer list version in the updateradio flag. The next
        // restart downloads the list with Zen Garden and clears the flag.
        restart();
        assertTrue(flag(R.string.updateradio));
        addToServedList("Zen Garden");
        restart();
        assertTrue(rows().contains("Zen Garden"));
        assertFalse(flag(R.string.updateradio));
    }

    @Test
    public void newerAppVersionShowsTheNewVersionTitle() throws IOException {
        launch();
        setStatus("1", "2");
        // This restart only sets newappversion, and the new-version title shows from the start
        // after it.
        restart();
        assertTrue(flag(R.string.newappversion));
        restart();
        assertEquals(activity.getString(R.string.newversionavailable), activity.getTitle().toString());
    }
}
