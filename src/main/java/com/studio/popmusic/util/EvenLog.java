/*
 * Each public method passes its own event name to log, so each line has the form "event id=…
 * name=…"; for example, chooseTrack(7, "Song") logs "chooseTrack id=7 name=Song" at info level
 * under the tag EvenLog.
 */
package com.studio.popmusic.util;

import android.util.Log;

/**
 * Writes the user's choices to the Android log, one line an event.
 */
public class EvenLog {
    private static final String TAG = "EvenLog";

    public static void choosePlaylist(int id, String name) {
        log("choosePlaylist", id, name);
    }

    public static void chooseTrack(int id, String title) {
        log("chooseTrack", id, title);
    }

    public static void favoriteTrack(int id, String title) {
        log("favoriteTrack", id, title);
    }

    public static void shareTrack(int id, String title) {
        log("shareTrack", id, title);
    }

    private static void log(String event, int id, String name) {
        Log.i(TAG, event + " id=" + id + " name=" + name);
    }
}
