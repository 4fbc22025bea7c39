package com.talbevo.chilloutradio;

import android.view.View;
import android.widget.TextView;

import com.talbevo.chilloutradio.classes.StationModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): launches RadioActivity on the stubs/ server and prints what the list
 * shows; -Dplay names stations to tap. Not a test: surefire's default run leaves it out.
 */
public class RadioStart extends AppTest {

    @Test
    public void start() {
        launch();
        TextView message = activity.findViewById(R.id.activity_radio_message);
        if (message.getVisibility() == View.VISIBLE) System.out.println("Message: " + message.getText());
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            StationModel row = (StationModel) list().getAdapter().getItem(i);
            boolean heading = row.getID().equals(RadioAdapter.ID_DIVIDER);
            System.out.println(heading ? "[" + row.getStationName() + "]" : "  " + row.getStationName());
        }
        for (String entry : System.getProperty("play", "").split(",")) {
            String name = entry.trim();
            if (name.isEmpty()) continue;
            ShadowToast.reset();
            tap(name);
            String playing = name + ": " + activity.getString(R.string.note_playing);
            waitWithService(() -> playing.equals(notification()) || ShadowToast.getLatestToast() != null);
            System.out.println(ShadowToast.getLatestToast() != null
                    ? name + ": toast \"" + ShadowToast.getTextOfLatestToast() + "\"" : "Notification: " + notification());
        }
    }
}
