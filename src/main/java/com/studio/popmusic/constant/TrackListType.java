package com.studio.popmusic.constant;

/**
 * Where a track list comes from: the local database or the server. It travels as a Serializable
 * intent extra.
 */
public enum TrackListType {
    LOCAL,
    REMOTE
}
