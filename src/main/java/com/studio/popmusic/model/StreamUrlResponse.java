/*
 * Gson body of a stream URL request; prepareToPlay parses url into an HLS source.
 */
package com.studio.popmusic.model;

import com.google.gson.annotations.SerializedName;

public class StreamUrlResponse {
    @SerializedName("url")
    public String url;
}
