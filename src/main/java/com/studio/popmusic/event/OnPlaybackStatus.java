/*
 * Wraps one PlaybackStatus value so that subscribers receive the player's new state.
 */
package com.studio.popmusic.event;

import com.studio.popmusic.constant.PlaybackStatus;

public class OnPlaybackStatus {
    public PlaybackStatus status;
    public OnPlaybackStatus(PlaybackStatus status){
        this.status = status;
    }
}
