/*
 * Keeps the ids of favorite stations in memory and mirrors them to a private preferences file
 * named favorites, under the same key. init must run first, because it sets prefs and loads the
 * saved set. Each add or remove then writes the whole set back through save.
 */
package com.talbevo.chilloutradio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ids of the favorite stations, kept in the app's preferences.
 */
public class FavoriteList {
    private static final String KEY_IDS = "favorites";
    private static SharedPreferences prefs;
    private static volatile Set<String> ids = new HashSet<String>();

    public static void init(Context context) {
        prefs = context.getSharedPreferences(KEY_IDS, Context.MODE_PRIVATE);
        // The set that getStringSet returns must not be modified, so it is copied before add and
        // remove change it.
        ids = new HashSet<String>(prefs.getStringSet(KEY_IDS, Collections.<String>emptySet()));
    }

    public static boolean isFavorite(String id) {
        return ids.contains(id);
    }

    public static void add(String id) {
        ids.add(id);
        save();
    }

    public static void remove(String id) {
        ids.remove(id);
        save();
    }

    private static void save() {
        prefs.edit().putStringSet(KEY_IDS, new HashSet<String>(ids)).apply();
    }
}
