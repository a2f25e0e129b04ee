package com.studio.popmusic.constant;

/**
 * Player state that MediaPlayerService publishes through OnPlaybackStatus.
 */
public enum PlaybackStatus {
    STOP,
    PREPARING,
    PLAYING,
    PAUSED,
    COMPLETE,
    RELEASED
}
