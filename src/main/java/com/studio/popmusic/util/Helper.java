/*
 * Two small UI helpers: a short toast for any message, and a share that builds a plain-text
 * ACTION_SEND intent and wraps it in a chooser titled "Share via".
 */
package com.studio.popmusic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.studio.popmusic.R;

public class Helper {
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the share chooser with a text that names the track and the app.
     */
    public static void shareAppWithTrack(Activity activity, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Example: the title "Song" gives "Listening to Song on " followed by the app_name string.
        intent.putExtra(Intent.EXTRA_TEXT, "Listening to " + title + " on "
                + activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }
}
