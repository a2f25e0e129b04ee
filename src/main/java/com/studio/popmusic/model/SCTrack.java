/*
 * Gson-mapped track record whose media block lists transcodings, each carrying only a url. Media
 * and Transcoding are inner, non-static classes, so each one belongs to an enclosing instance.
 */
package com.studio.popmusic.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SCTrack {
    @SerializedName("artwork_url")
    public String artworkUrl;

    @SerializedName("id")
    public int id;

    @SerializedName("playback_count")
    public int playbackCount;

    @SerializedName("likes_count")
    public int likesCount;

    @SerializedName("title")
    public String title;

    @SerializedName("media")
    public Media media;

    public class Media {
        @SerializedName("transcodings")
        public List<Transcoding> transcodings;

        public class Transcoding {
            @SerializedName("url")
            public String url;
        }
    }

}
