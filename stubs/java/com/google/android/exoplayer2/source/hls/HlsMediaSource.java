// Stand-in for ExoPlayer 2's HlsMediaSource (no registry here serves ExoPlayer): it fetches the
// HLS media playlist and sums its #EXTINF segment durations. No segment is fetched or decoded.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {
    private final DefaultHttpDataSourceFactory dataSourceFactory;
    private final Uri uri;

    private HlsMediaSource(DefaultHttpDataSourceFactory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    /**
     * Returns the playlist's duration in milliseconds.
     */
    @Override
    public long load() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                dataSourceFactory.open(uri), StandardCharsets.UTF_8))) {
            if (!"#EXTM3U".equals(reader.readLine())) {
                throw new IOException("Not an HLS playlist: " + uri);
            }
            double seconds = 0;
            // A master playlist, which lists variant playlists rather than segments, gives a
            // duration of 0 here; ExoPlayer would load one of its variants instead.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                }
            }
            return Math.round(seconds * 1000);
        }
    }

    public static final class Factory {
        private final DefaultHttpDataSourceFactory dataSourceFactory;

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(dataSourceFactory, uri);
        }
    }
}
