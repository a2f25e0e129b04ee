// Stand-in for ExoPlayer 2's MediaSource (no registry here serves ExoPlayer): what a player
// prepares. load() fetches the media's description and returns its duration.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    long load() throws IOException;
}
