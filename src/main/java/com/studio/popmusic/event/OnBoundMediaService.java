package com.studio.popmusic.event;

import com.studio.popmusic.service.MediaPlayerService;

/**
 * Posted once the activity is bound to the player service.
 */
public class OnBoundMediaService {
    public MediaPlayerService service;
    public OnBoundMediaService(MediaPlayerService service){
        this.service = service;
    }
}
