/*
 * Carries no fields; subscribers react to its type alone.
 */
package com.studio.popmusic.event;

public class OnAddedToPlaylist {
}
