package com.studio.popmusic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remote config values, kept in the "APP_SETTINGS" preferences that SplashActivity clears at each
 * launch. A key never stored reads as 0 or "".
 */
public class ServerConfig {
    private static final String APP_SETTINGS = "APP_SETTINGS";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
    }

    public static void putConfigInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void putConfigString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static int getConfigInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static String getConfigString(Context context, String key) {
        return preferences(context).getString(key, "");
    }
}
