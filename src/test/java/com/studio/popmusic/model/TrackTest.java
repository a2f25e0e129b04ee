/*
 * Checks Track.getHighArtworkUrl: a "-large" image name becomes "-t500x500", other names pass
 * through unchanged, and null gives an empty string.
 */
package com.studio.popmusic.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackTest {
    private static String highArtwork(String artworkUrl) {
        Track track = new Track();
        track.artworkUrl = artworkUrl;
        return track.getHighArtworkUrl();
    }

    @Test
    public void highArtworkSwapsTheLargeImage() {
        assertEquals("https://img/a-t500x500.jpg", highArtwork("https://img/a-large.jpg"));
        assertEquals("https://img/a-small.jpg", highArtwork("https://img/a-small.jpg"));
        assertEquals("", highArtwork(null));
    }
}
