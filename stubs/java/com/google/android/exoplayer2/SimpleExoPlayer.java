// Stand-in for ExoPlayer 2's SimpleExoPlayer (no registry here serves ExoPlayer, and a sound device
// is not rebuilt). It plays no sound but goes through the player's states for real: prepare()
// fetches the media off the main thread and becomes READY with its duration; while READY with
// playWhenReady the position follows the clock (SystemClock) and at the duration the player ENDS.
// Listeners hear each change of state or of playWhenReady on the main looper. A released player
// prepares nothing more.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs;
    // The position at the clock time positionAt.
    private long positionMs;
    private long positionAt;
    private float volume = 1f;
    private boolean released;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            positionAt = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
        }
    };

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        if (released) {
            return;
        }
        source = mediaSource;
        durationMs = 0;
        moveTo(0);
        setState(STATE_BUFFERING);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                long duration;
                try {
                    duration = mediaSource.load();
                } catch (IOException | RuntimeException e) {
                    duration = -1;
                }
                final long loaded = duration;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stopped or given another source meanwhile.
                        if (source != mediaSource) {
                            return;
                        }
                        if (loaded < 0) {
                            source = null;
                            setState(STATE_IDLE);
                            return;
                        }
                        durationMs = loaded;
                        moveTo(0);
                        setState(STATE_READY);
                    }
                });
            }
        });
        loader.setDaemon(true);
        loader.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        moveTo(getCurrentPosition());
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyListeners();
    }

    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        if (isPlaying()) {
            return Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - positionAt);
        }
        return positionMs;
    }

    public long getContentDuration() {
        return durationMs;
    }

    public void seekTo(long positionMs) {
        moveTo(Math.max(0, Math.min(positionMs, durationMs)));
        scheduleEnd();
    }

    public void stop() {
        stop(false);
    }

    public void stop(boolean reset) {
        moveTo(reset ? 0 : getCurrentPosition());
        if (reset) {
            source = null;
            durationMs = 0;
        }
        setState(STATE_IDLE);
    }

    public void release() {
        released = true;
        listeners.clear();
        stop(true);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    private void moveTo(long positionMs) {
        this.positionMs = positionMs;
        positionAt = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        scheduleEnd();
        notifyListeners();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (isPlaying()) {
            handler.postDelayed(end, durationMs - getCurrentPosition());
        }
    }

    private void notifyListeners() {
        boolean playWhenReady = this.playWhenReady;
        int state = this.state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
