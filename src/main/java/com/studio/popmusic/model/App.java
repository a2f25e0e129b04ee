/*
 * Gson fills these public fields from the JSON keys named in each SerializedName when Retrofit's
 * converter reads the app answers.
 */
package com.studio.popmusic.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The app's remote config and its playlists.
 */
public class App {
    @SerializedName("is_on_maintain")
    public int is_on_maintain;

    @SerializedName("ads_rate_v2")
    public int ads_rate_v2;

    @SerializedName("is_ads")
    public int is_ads;

    @SerializedName("access_token")
    public String access_token;

    @SerializedName("playlists")
    public List<Playlist> playlists;
}
