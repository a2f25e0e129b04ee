/*
 * Gson-mapped playlist entry that StorageUtil loads: id matches the stored audio id, and
 * streamUrlV2 is used to fetch the playable URL.
 */
package com.studio.popmusic.model;

import com.google.gson.annotations.SerializedName;

public class Track {

    @SerializedName("id")
    public int id;

    @SerializedName("favoritings_count")
    public int favoritingsCount;

    @SerializedName("playback_count")
    public int playbackCount;

    @SerializedName("title")
    public String title;

    @SerializedName("artwork_url")
    public String artworkUrl;

    @SerializedName("stream_url_v2")
    public String streamUrlV2;

    @SerializedName("stream_url")
    public String streamUrl;

    @SerializedName("playlist_id")
    public int playlistId;

    /**
     * Swaps large.jpg for t500x500.jpg, so .../a-large.jpg becomes .../a-t500x500.jpg. A URL
     * without large.jpg comes back unchanged, and null gives an empty string.
     */
    public String getHighArtworkUrl(){
        if(artworkUrl != "" && artworkUrl != null)
            return artworkUrl.replace("large.jpg", "t500x500.jpg");
        else
            return "";
    }
}
