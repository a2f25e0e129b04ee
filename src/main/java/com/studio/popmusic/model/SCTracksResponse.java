/*
 * Gson wrapper whose collection array holds the SCTrack entries.
 */
package com.studio.popmusic.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SCTracksResponse {
    @SerializedName("collection")
    public List<SCTrack> collection;
}
