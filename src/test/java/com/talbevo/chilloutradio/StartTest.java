/*
 * Launches the radio activity and checks that the station list exists, that the options menu holds
 * each listed action, and that its search item is a SearchView.
 */
package com.talbevo.chilloutradio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.SearchView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsTheListWithItsMenu() {
        launch();
        assertNotNull(list());
        // shadowOf gives the menu Robolectric recorded for the activity.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] {R.id.action_update, R.id.action_stop, R.id.action_add, R.id.action_share,
                R.id.action_rate, R.id.action_sleep}) {
            assertNotNull(menu.findItem(id));
        }
        assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
    }
}
