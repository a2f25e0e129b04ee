package com.studio.popmusic.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.studio.popmusic.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the playing list (as JSON) and the playing track's id. The preferences are opened on each
 * call, because activities build this in a field initializer, before their base context exists.
 */
public class StorageUtil {
    private static final String STORAGE = "com.studio.popmusic.STORAGE";
    private static final String AUDIO_LIST = "audioArrayList";
    private static final String AUDIO_ID = "audioId";

    private Context context;

    public StorageUtil(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeTracks(List<Track> tracks) {
        preferences().edit().putString(AUDIO_LIST, new Gson().toJson(tracks)).apply();
    }

    /**
     * Returns null while no list has been stored.
     */
    public ArrayList<Track> loadAudio() {
        String json = preferences().getString(AUDIO_LIST, null);
        return new Gson().fromJson(json, new TypeToken<ArrayList<Track>>() {}.getType());
    }

    public void storeAudioId(int id) {
        preferences().edit().putInt(AUDIO_ID, id).apply();
    }

    /**
     * Returns -1 while no track has been stored.
     */
    public int loadAudioId() {
        return preferences().getInt(AUDIO_ID, -1);
    }
}
