package com.talbevo.chilloutradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.talbevo.chilloutradio.classes.StationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.StationServer;

/**
 * Runs the app as a user would: the stubs/ server serves a copy of stubs/www, which a test may
 * change, and the app is started from its launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File www;
    protected StationServer server;
    protected ActivityController<RadioActivity> controller;
    protected RadioActivity activity;
    protected ServiceController<VitamioRadioService> service;
    private int startId;

    @Before
    public void startServer() throws IOException {
        www = folder.newFolder("www");
        Path from = Paths.get("stubs/www");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = www.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        server = new StationServer(www);
        server.useAsProxy();
        VitamioRadioService.STATE = VitamioRadioService.STATE_STOPPED;
        VitamioRadioService.STATION_HASHCODE = 0;
        VitamioRadioService.mSleepTimerMode = 0;
    }

    @After
    public void stopServer() {
        // The player reads on threads of its own; they must not call into the next test.
        if (service != null) service.withIntent(new Intent(VitamioRadioService.ACTION_STOP)).startCommand(0, ++startId);
        server.stop();
    }

    /** Starts the app from its launcher intent. */
    protected RadioActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(RadioActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app from its launcher intent and waits until the list has an adapter. */
    protected RadioActivity launch() {
        open();
        waitFor(() -> list().getAdapter() != null);
        return activity;
    }

    /** Ends the activity as Android does, then starts the app again. */
    protected RadioActivity restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    protected ListView list() {
        return activity.findViewById(R.id.activity_radiolist);
    }

    /** The names the list shows, headings included. */
    protected List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((StationModel) list().getAdapter().getItem(i)).getStationName());
        }
        return names;
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    protected void tap(String name) {
        shadowOf(list()).performItemClick(rows().indexOf(name));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, its clock going with the real one, until the condition holds (ten seconds at most). */
    protected void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        fail("timed out");
    }

    /** The notification that the service posts, or null. */
    protected Notification serviceNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(234231);
    }

    /** The service's notification as "title: text", or null when there is none. */
    protected String notification() {
        Notification note = serviceNotification();
        return note == null ? null : note.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + note.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** As waitFor, handing the service the intents that the app starts meanwhile. */
    protected void waitWithService(BooleanSupplier condition) {
        waitFor(() -> {
            if (condition.getAsBoolean()) return true;
            deliverServiceIntents();
            return false;
        });
    }

    /** Hands the service its intents as Android does; one that stopped itself is replaced by a new one. */
    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(VitamioRadioService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
