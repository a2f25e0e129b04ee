/*
 * Has no fields, so its arrival is the whole message.
 */
package com.studio.popmusic.event;

public class OnNewTrack {
}
