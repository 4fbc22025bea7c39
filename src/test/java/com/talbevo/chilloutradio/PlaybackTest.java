/*
 * Robolectric tests that drive playback end to end. Tapping a row makes the activity start
 * VitamioRadioService with a URL, and AppTest's waitWithService hands those intents to a service
 * controller while the main looper runs. Assertions read the service's static STATE, the
 * notification's "title: text", toasts, log tags and the list rows. Several tests change the
 * served files, the network or the call state during play, then wait for the notification to show
 * that the service recovered.
 */
package com.talbevo.chilloutradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** Playing, stopping, pausing, the sleep timer and the service's states. */
public class PlaybackTest extends AppTest {
    /**
     * The stream Ambient Sunrise plays; the error test expects each replay to ask for it again.
     */
    private static final String STREAM = "http://ambient.example/stream/silence.mp3";

    /** The next service intent that the app started, left for delivery. */
    private Intent serviceIntent() {
        // Peeks instead of taking, so the intent stays queued for a later delivery.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    /** The URL that tapping the station hands to the service. */
    private String urlPlayedFor(String name) {
        tap(name);
        String url = serviceIntent().getStringExtra(VitamioRadioService.EXTRA_STRING_URL);
        // Drops the intent undelivered, so no service plays it and the next tap's intent is the
        // one read.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return url;
    }

    private void waitForNotification(String text) {
        // notification() joins title and text as "title: text", so the station name and state are
        // matched together.
        waitWithService(() -> text.equals(notification()));
    }

    /** Plays the station until it is past the start of every stream: 0 % buffered pauses it until 3 %. */
    private void play(String name) {
        tap(name);
        waitForNotification(name + ": Playing");
        // The service first pauses at 0 % buffered and then starts. Waiting for both, in that
        // order, leaves it playing past that first pause.
        waitFor(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_PAUSE);
        waitFor(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_STARTED);
    }

    private void pressNotificationAction(String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : serviceNotification().actions) {
            // Sends each action whose title matches, as a tap on that button would.
            if (action.title.equals(title)) action.actionIntent.send();
        }
    }

    /** A view of the station's row as the list shows it now. */
    private View row(String name, int id) {
        idle();
        // getChildAt counts only laid-out children from the first visible row, so the adapter
        // index is shifted by getFirstVisiblePosition.
        return list().getChildAt(rows().indexOf(name) - list().getFirstVisiblePosition()).findViewById(id);
    }

    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow only changes the stored network state; the broadcast below is what makes the
        // app's receiver read it.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void streamPlaysWithItsNotificationRowAdsAndHits() {
        launch();
        play("Ambient Sunrise");
        // Only the playing row shows its play mark.
        assertEquals(View.VISIBLE, row("Ambient Sunrise", R.id.item_type_play).getVisibility());
        assertEquals(View.INVISIBLE, row("Beach Chill", R.id.item_type_play).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Ads").toString().contains("banner requested"));
        assertTrue(ShadowLog.getLogsForTag("Ads").toString().contains("interstitial requested"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("action=Play, label=Ambient Sunrise"));
        controller.pause().stop().destroy();
        // Destroying the activity reports the hit count, 1 after this single play.
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("action=Hitcount, label=1"));
    }

    @Test
    public void playlistsPlayTheirFirstEntry() {
        launch();
        // Each playlist station resolves to the first stream its file lists, and that URL is what
        // reaches the service.
        assertEquals("http://beach.example/stream/silence.mp3", urlPlayedFor("Beach Chill"));
        assertEquals("http://lounge.example/stream/silence.mp3", urlPlayedFor("Deep Lounge"));
        assertEquals("http://night.example/stream/silence.mp3", urlPlayedFor("Night Drive"));
    }

    @Test
    public void asxPlaysItsReferenceOrTheNestedOne() {
        launch();
        // Velvet Jazz plays its ASX reference directly; Moon Jazz reaches its stream through a
        // nested one.
        assertEquals("http://velvet.example/stream/silence.mp3", urlPlayedFor("Velvet Jazz"));
        assertEquals("http://moon.example/stream/silence.mp3", urlPlayedFor("Moon Jazz"));
    }

    @Test
    public void pageStationPlaysTheM3u8LinkOfItsScript() {
        launch();
        // The page itself is not played; the m3u8 link found in its script is.
        assertEquals("http://harbour.example/hls/index.m3u8", urlPlayedFor("Harbour Live"));
    }

    @Test
    public void unplayableStationsShowWhy() {
        launch();
        // Two stations fail with the generic error. Coral FM holds a message where its URL would
        // be, and that message is shown as it stands.
        String[][] cases = {{"Cafe Web", activity.getString(R.string.error_playradio)},
                {"Lost Signal", activity.getString(R.string.error_playradio)},
                {"Coral FM", "Coral FM is off the air until spring."}};
        for (String[] station : cases) {
            // Cleared so each wait sees this tap's toast and not the previous one.
            ShadowToast.reset();
            tap(station[0]);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(station[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the three started the service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void stopFromTheMenuAndFromTheNotification() throws Exception {
        launch();
        play("Ambient Sunrise");
        menu(R.id.action_stop);
        // Stop goes through the service, so its intent must be delivered before STATE changes.
        waitWithService(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_STOPPED);
        assertNull(notification());
        assertEquals(View.INVISIBLE, row("Ambient Sunrise", R.id.item_type_play).getVisibility());
        play("Ambient Sunrise");
        pressNotificationAction("Stop");
        waitWithService(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_STOPPED);
        assertNull(notification());
    }

    @Test
    public void updateWhilePlayingGoesOnPlaying() {
        launch();
        play("Ambient Sunrise");
        menu(R.id.action_update);
        // Updating the list while playing starts no service intent, so playback is not restarted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void pauseAndPlayFromTheNotification() throws Exception {
        launch();
        play("Ambient Sunrise");
        pressNotificationAction("Pause");
        waitForNotification("Ambient Sunrise: Paused");
        // A user pause has its own state, separate from the buffering pause.
        assertEquals(VitamioRadioService.STATE_USERPAUSED, VitamioRadioService.STATE);
        pressNotificationAction("Play");
        waitForNotification("Ambient Sunrise: Playing");
    }

    @Test
    public void sleepTimerCountsDownAndStops() {
        launch();
        menu(R.id.action_sleep);
        // Without playback, the sleep menu only shows a toast.
        assertEquals(activity.getString(R.string.sleeptimer_notstart), ShadowToast.getTextOfLatestToast());
        play("Ambient Sunrise");
        menu(R.id.action_sleep);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seekbar = dialog.findViewById(R.id.seekbar);
        TextView text = dialog.findViewById(R.id.sleep_timer_text);
        // Pairs of seek bar progress and the text shown: 0 reads Off, whole hours are named in
        // hours, and 90 stays in minutes.
        String[] shown = {"0", "Off", "1", "1 minute", "60", "1 hour", "90", "90 minutes", "120", "2 hours", "2", "2 minutes"};
        for (int i = 0; i < shown.length; i += 2) {
            seekbar.setProgress(Integer.parseInt(shown[i]));
            assertEquals(shown[i + 1], text.getText().toString());
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 2-minute choice reaches the activity's countdown only once the service has its
        // intent.
        waitWithService(() -> activity.remaining_sleeptime == 2);
        assertEquals("2", ((TextView) row("Ambient Sunrise", R.id.item_timervalue)).getText().toString());
        // The countdown advances with main-looper time, so idling one minute takes one off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, activity.remaining_sleeptime);
        assertEquals("1", ((TextView) row("Ambient Sunrise", R.id.item_timervalue)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // When the count reaches zero, the service stops.
        waitWithService(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_STOPPED);
        assertEquals(0, activity.remaining_sleeptime);
    }

    @Test
    public void sleepTimerOffEndsTheCountdown() {
        launch();
        play("Ambient Sunrise");
        // Sets 2 minutes, then Off; each choice is delivered before the next is made.
        for (int minutes : new int[] {2, 0}) {
            menu(R.id.action_sleep);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(minutes);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until every started intent has reached the service.
            waitWithService(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
        }
        assertEquals(0, VitamioRadioService.mSleepTimerMode);
        // Three minutes pass, more than the 2 set earlier, and playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(VitamioRadioService.STATE_STARTED, VitamioRadioService.STATE);
    }

    @Test
    public void networkLossPausesAndItsReturnOrAnotherNetworkPlaysAgain() {
        launch();
        play("Ambient Sunrise");
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        // With both networks down, the service pauses and says it is waiting for a connection.
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        waitForNotification("Ambient Sunrise: " + activity.getString(R.string.note_waitingforconnection));
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        waitForNotification("Ambient Sunrise: Playing");
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Wi-Fi comes up before mobile drops, so the service records a reconnect reason instead of
        // waiting.
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        idle();
        assertEquals(VitamioRadioService.AP_REASON_RECONNECT, VitamioRadioService.APREASON);
        waitForNotification("Ambient Sunrise: Playing");
    }

    @Test
    public void callPausesAndItsEndPlaysAgain() {
        launch();
        play("Ambient Sunrise");
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The shadow sets the call state; the broadcast makes the app read it.
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        waitForNotification("Ambient Sunrise: " + activity.getString(R.string.note_waitingforcall));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        waitForNotification("Ambient Sunrise: Playing");
    }

    @Test
    public void errorsWhilePlayingReplayUntilTheLimit() {
        launch();
        play("Ambient Sunrise");
        // Errors that each end in playing again do not add up.
        for (int i = 1; i <= 4; i++) {
            // true means the error was handled; each of these errors ends in playing again.
            assertTrue(service.get().onError(null, 1, 0));
            waitWithService(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_PAUSE);
            waitFor(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_STARTED);
        }
        // These errors come with no playing in between: each asks for a replay of STREAM.
        for (int i = 1; i <= 3; i++) {
            assertTrue(service.get().onError(null, 1, 0));
            assertEquals(STREAM, serviceIntent().getStringExtra(VitamioRadioService.EXTRA_STRING_URL));
            // Cleared, not delivered, so the service never plays again between the errors.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        }
        // The fourth error in a row gives up, with the generic toast and the stopped state.
        service.get().onError(null, 1, 0);
        assertEquals(activity.getString(R.string.error_playradio), ShadowToast.getTextOfLatestToast());
        assertEquals(VitamioRadioService.STATE_STOPPED, VitamioRadioService.STATE);
    }

    @Test
    public void pageStationReadsItsPageAgainWhenItsLinkFails() throws IOException {
        launch();
        tap("Harbour Live");
        waitForNotification("Harbour Live: Playing");
        File page = new File(www, "live.html");
        // Moves both the page's link and its folder, so the old link fails and only a fresh read
        // of the page finds the stream.
        Files.write(page.toPath(), new String(Files.readAllBytes(page.toPath())).replace("hls", "hls2").getBytes());
        new File(www, "hls").renameTo(new File(www, "hls2"));
        // STATE_RECOVER is awaited first, showing the service is reading the page again before it
        // plays.
        waitWithService(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_RECOVER);
        waitForNotification("Harbour Live: Playing");
    }

    @Test
    public void bufferingPausesAtNothingAndPlaysFromThreePercent() {
        launch();
        tap("Ambient Sunrise");
        waitWithService(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_PAUSE);
        // While paused for buffering, the row shows a progress mark.
        assertEquals(View.VISIBLE, row("Ambient Sunrise", R.id.item_type_progress).getVisibility());
        waitFor(() -> VitamioRadioService.STATE == VitamioRadioService.STATE_STARTED);
        // A player object only to pass to the callback.
        io.vov.vitamio.MediaPlayer player = new io.vov.vitamio.MediaPlayer(activity);
        // Pairs of buffered percent and expected state: 0 and 2 stay paused, 3 starts playback,
        // and once started a drop to 1 keeps playing.
        int[] percentAndState = {0, VitamioRadioService.STATE_PAUSE, 2, VitamioRadioService.STATE_PAUSE,
                3, VitamioRadioService.STATE_STARTED, 1, VitamioRadioService.STATE_STARTED};
        for (int i = 0; i < percentAndState.length; i += 2) {
            service.get().onBufferingUpdate(player, percentAndState[i]);
            assertEquals("at " + percentAndState[i] + "%", percentAndState[i + 1], VitamioRadioService.STATE);
        }
    }
}
