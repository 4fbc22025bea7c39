package io.vov.vitamio;

import android.app.Activity;

/**
 * Stand-in for Vitamio's LibsChecker. The real one makes sure that the native decoder libraries
 * are installed; the stand-in player (see MediaPlayer) needs none, so they are always there.
 */
public class LibsChecker {

    public static boolean checkVitamioLibs(Activity context) {
        return true;
    }
}
