/*
 * Robolectric tests of the station list's user actions, each starting from the served sample list
 * through AppTest. Helpers find rows by their shown name, click the favorite box of a freshly
 * built row, open the long-press dialog, fill the add dialog, and read radioown.object back as
 * bytes. Tests act through these helpers and then wait on the file or the rows. Many restart the
 * activity to show that the change was saved and not just held in memory.
 */
package com.talbevo.chilloutradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.talbevo.chilloutradio.classes.StationModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search, favorites, own stations, report, share and rate. */
public class ListActionsTest extends AppTest {
    /**
     * The stream URL given to each own station added here; the edit test also expects the edit
     * dialog to show it back.
     */
    private static final String OWN_URL = "http://own.example/stream/silence.mp3";

    /**
     * rows() includes the headings, so its index is the adapter position of the named station.
     */
    private StationModel station(String name) {
        return (StationModel) list().getAdapter().getItem(rows().indexOf(name));
    }

    /**
     * Builds a fresh row view and clicks its checkbox. Own stations use another layout whose box
     * has a different id, so the station's kind picks which id to look up.
     */
    private void favorite(String name) {
        int position = rows().indexOf(name);
        CheckBox box = list().getAdapter().getView(position, null, list()).findViewById(
                OwnList.isOwn(station(name).getID()) ? R.id.item_ownstation_favorite : R.id.item_type_favorite);
        box.performClick();
    }

    /**
     * Calls the long-click listener directly with a null view, then returns whichever dialog it
     * showed.
     */
    private AlertDialog longPress(String name) {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, rows().indexOf(name), 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the add or edit dialog and presses its positive button. */
    private void fill(AlertDialog dialog, String name, String bitrate, String url) {
        ((TextView) dialog.findViewById(R.id.input_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.input_bitrate)).setText(bitrate);
        ((TextView) dialog.findViewById(R.id.input_url)).setText(url);
        // A refused entry leaves the dialog open, so one dialog can be filled again, as the add
        // test does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The saved own stations, as bytes in a string. */
    private String ownFile() {
        try {
            // ISO-8859-1 maps each byte to one char, so names inside the serialized list can be
            // found with contains.
            return new String(Files.readAllBytes(new File(activity.getFilesDir(), "radioown.object").toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // A file that does not exist yet reads as empty, so waits on contains keep polling
            // instead of failing.
            return "";
        }
    }

    private AlertDialog addDialog() {
        menu(R.id.action_add);
        // Lets the work posted by the menu item run before the latest dialog is read.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void addOwnStation(String name) {
        fill(addDialog(), name, "128", OWN_URL);
        // The file is written after the click returns, so the helper polls until the name appears
        // in its bytes.
        waitFor(() -> ownFile().contains(name));
    }

    /** Types the query into the search field and submits it. */
    private SearchView search(String query) {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        shadowOf(activity).setCurrentFocus(search); // the user types into it
        // true submits the query, as pressing the search key would.
        search.setQuery(query, true);
        return search;
    }

    @Test
    public void searchShowsMatchingNamesInAnyCase() {
        launch();
        SearchView search = search("JAZZ");
        // Matching ignores case: "JAZZ" finds both jazz stations, under the single heading of
        // their group.
        waitFor(() -> rows().equals(Arrays.asList("Radio stations", "Moon Jazz", "Velvet Jazz")));
        // Clearing the field without submitting must still bring every row back.
        search.setQuery("", false);
        waitFor(() -> rows().equals(StationListTest.SAMPLE_ROWS));
    }

    @Test
    public void searchBeforeTheListHasLoadedLeavesItWhole() {
        List<Runnable> loads = new ArrayList<>();
        // Holds the activity's AsyncTasks in a list instead of running them, so the search happens
        // while the list is still empty.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        open();
        search("JAZZ");
        // The held loads run only after the query was set.
        loads.forEach(Runnable::run);
        waitFor(() -> list().getAdapter() != null);
        // A query typed before loading is not applied to the list that loads afterwards.
        assertEquals(StationListTest.SAMPLE_ROWS, rows());
    }

    @Test
    public void favoriteMovesUnderItsHeadingAndStays() {
        launch();
        favorite("Night Drive");
        // Headings are rows of their own, so the first four rows are a heading, the favorite, the
        // next heading and the first remaining station.
        assertEquals(Arrays.asList("Favorites", "Night Drive", "Radio stations", "Ambient Sunrise"), rows().subList(0, 4));
        // Tears the activity down and launches it anew, so the favorite must come back from
        // preferences.
        restart();
        assertEquals(Arrays.asList("Favorites", "Night Drive", "Radio stations", "Ambient Sunrise"), rows().subList(0, 4));
    }

    @Test
    public void groupsFavoritesOwnAndTheRestUnderOneHeadingEach() {
        launch();
        addOwnStation("My Stream");
        addOwnStation("Own Two");
        favorite("Velvet Jazz");
        RadioAdapter adapter = (RadioAdapter) list().getAdapter();
        // Redraws the list from the current favorite and own sets before the rows are read.
        adapter.notifyDataSetChanged();
        assertEquals(Arrays.asList("Favorites", "Velvet Jazz", "Own stations", "My Stream", "Own Two", "Radio stations", "Ambient Sunrise"),
                rows().subList(0, 7));
        // Fifteen rows are three headings and twelve stations, so no group got a second heading.
        assertEquals(15, rows().size());
        // A favorite own station ends the favorites run; the own station after it still gets its heading.
        favorite("Velvet Jazz");
        // Velvet Jazz was unticked first, so My Stream is now the only favorite.
        favorite("My Stream");
        assertEquals(Arrays.asList("Favorites", "My Stream", "Own stations", "Own Two", "Radio stations", "Ambient Sunrise"),
                rows().subList(0, 6));
    }

    @Test
    public void ownStationsHiddenByASearchStaySaved() {
        launch();
        addOwnStation("My Stream");
        addOwnStation("Own Two");
        search("Two");
        // The search narrows the list to the matching row under its group's heading.
        waitFor(() -> rows().equals(Arrays.asList("Own stations", "Own Two")));
        addOwnStation("Own Three");
        // Saving while a search hides some rows must still write every own station, not only the
        // shown ones.
        assertTrue(ownFile().contains("My Stream"));
    }

    @Test
    public void addRefusesBadEntriesAndKeepsAGoodOne() {
        launch();
        AlertDialog dialog = addDialog();
        // The three bad entries are an empty name, an empty bitrate, and a URL with no scheme that
        // contains a space. Each is paired below with the toast it should raise.
        String[][] bad = {{"", "128", OWN_URL}, {"Mine", "", OWN_URL}, {"Mine", "128", "own.example stream"}};
        int[] toasts = {R.string.addstation_wrongname, R.string.addstation_wrongbitrate, R.string.addstation_wrongurl};
        for (int i = 0; i < bad.length; i++) {
            fill(dialog, bad[i][0], bad[i][1], bad[i][2]);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        fill(dialog, "My Stream", "128", OWN_URL);
        assertFalse(dialog.isShowing());
        // The accepted station shows at once under its own heading, before the file is saved.
        assertEquals(Arrays.asList("Own stations", "My Stream", "Radio stations"), rows().subList(0, 3));
        waitFor(() -> ownFile().contains("My Stream"));
        restart();
        // After a restart the station comes back from radioown.object alone.
        assertEquals(Arrays.asList("Own stations", "My Stream", "Radio stations"), rows().subList(0, 3));
    }

    @Test
    public void editKeepsTheIdAndTheFavoriteMark() {
        launch();
        addOwnStation("My Stream");
        favorite("My Stream");
        // The id is kept so the test can show that editing does not give the station a new one.
        String id = station("My Stream").getID();
        // Item 0 of the long-press menu edits the station; item 1 removes it.
        shadowOf(longPress("My Stream")).clickOnItem(0);
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My Stream", ((TextView) edit.findViewById(R.id.input_name)).getText().toString());
        assertEquals(OWN_URL, ((TextView) edit.findViewById(R.id.input_url)).getText().toString());
        fill(edit, "My Lounge", "256", "http://own.example/lounge.m3u");
        // The edited station stays a favorite. Being the only own station and a favorite, it
        // leaves no Own stations heading.
        assertEquals(Arrays.asList("Favorites", "My Lounge", "Radio stations"), rows().subList(0, 3));
        assertEquals(id, station("My Lounge").getID());
        assertEquals("http://own.example/lounge.m3u", station("My Lounge").getStreamingUrl());
    }

    @Test
    public void removeDropsTheOwnStationForGood() {
        launch();
        addOwnStation("My Stream");
        shadowOf(longPress("My Stream")).clickOnItem(1);
        assertEquals(StationListTest.SAMPLE_ROWS, rows());
        // The list changes at once, but the file is rewritten later, hence the wait.
        waitFor(() -> !ownFile().contains("My Stream"));
        restart();
        assertEquals(StationListTest.SAMPLE_ROWS, rows());
    }

    @Test
    public void reportMailsTheStationTheNetworkAndTheVersion() {
        launch();
        AlertDialog dialog = longPress("Deep Lounge");
        // For a served station, the report dialog names the station in its message.
        assertEquals(activity.getString(R.string.rptinvalid_message_station, "Deep Lounge"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The started activity carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Chillout Radio station Deep Lounge", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The leading newlines check that each field starts its own line of the report.
        for (String part : new String[] {"Deep Lounge", "\nNetwork: ", "\nMobile: ", "\nWiFi: ", "\nAppVersion: 1.0"}) {
            assertTrue(text, text.contains(part));
        }
        // A Wi-Fi-only tablet has no mobile network at all.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        longPress("Deep Lounge").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no mobile network info, the report prints UNKNOWN for it instead of failing.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nMobile: UNKNOWN\nWiFi: "));
    }

    @Test
    public void shareSendsTheAppNameAndText() {
        launch();
        menu(R.id.action_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePage() {
        launch();
        menu(R.id.action_rate);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The store page is addressed by the app's package name.
        assertEquals("market://details?id=com.talbevo.chilloutradio", view.getDataString());
        // A device with no app store has nothing to open the page with.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that nothing resolves throws, so the app
        // must handle it and keep running.
        menu(R.id.action_rate);
        assertFalse(activity.isFinishing());
    }
}
