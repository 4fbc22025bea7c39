package com.talbevo.chilloutradio;

import android.content.Context;

import com.talbevo.chilloutradio.classes.StationModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ids of the stations the user added. They are the ids of the stations that RadioActivity saves
 * in radioown.object, so they last as long as that file.
 */
public class OwnList {
    private static volatile Set<String> ids = new HashSet<String>();

    @SuppressWarnings("unchecked")
    public static void init(Context context) {
        Set<String> saved = new HashSet<String>();
        File ownFile = new File(context.getFilesDir(), RadioActivity.SERIALIZE_TO_OWNFILE);
        if (ownFile.exists()) {
            try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(ownFile))) {
                for (StationModel station : (List<StationModel>) is.readObject()) {
                    saved.add(station.getID());
                }
            } catch (Exception e) {
                // An unreadable file is dropped by the station loader; the ids known so far stay.
                return;
            }
        }
        ids = saved;
    }

    public static boolean isOwn(String id) {
        return ids.contains(id);
    }

    public static void add(String id) {
        ids.add(id);
    }

    public static void remove(String id) {
        ids.remove(id);
    }
}
