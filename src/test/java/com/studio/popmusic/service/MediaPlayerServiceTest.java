/*
 * Drives MediaPlayerService directly over three stored tracks. play stores the track id in
 * StorageUtil, starts the service and prepares media, then waits until both the status and the
 * ExoPlayer report playing. The tests cover skipping with wraparound and the next track at a
 * track's end under repeat and shuffle. They also cover pause and resume positions, audio focus,
 * failed preparation, and the release of locks, player and focus.
 */
package com.studio.popmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;
import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.util.StorageUtil;

import java.lang.reflect.Field;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MediaPlayerServiceTest extends AppTestBase {
    private StorageUtil storage;
    private MediaPlayerService service;

    @Before
    public void storeThreeTracks() {
        ServerConfig.putConfigString(host.app, "ACCESS_TOKEN", TOKEN);
        storage = new StorageUtil(host.app);
        storage.storeTracks(Arrays.asList(new Gson().fromJson(tracks(1, 3), Track[].class)));
        service = host.service;
    }

    private void play(int id) {
        storage.storeAudioId(id);
        service.onStartCommand(new Intent(), 0, 1);
        service.prepareMedia();
        playing();
    }

    private void playing() {
        // Waits for the service's status and the player itself to agree that it is playing.
        host.until(() -> service.playbackStatus == PlaybackStatus.PLAYING && service.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        // From track 3, next wraps to 1 and previous wraps from 1 back to 3; one more previous
        // gives 2.
        play(3);
        service.skipToNext();
        assertEquals(1, storage.loadAudioId());
        service.skipToPrevious();
        assertEquals(3, storage.loadAudioId());
        service.skipToPrevious();
        assertEquals(2, storage.loadAudioId());
        playing();
    }

    @Test
    public void theEndOfATrackPlaysTheNextOneByTheMode() {
        play(3);
        // Runs the clock past the end of the playing track; with neither mode set, track 3 is
        // followed by 1.
        host.run(30_100);
        playing();
        assertEquals(1, storage.loadAudioId());

        // With repeat on, the ending track 1 is played again.
        service.isRepeat = true;
        host.run(30_100);
        playing();
        assertEquals(1, storage.loadAudioId());

        service.isRepeat = false;
        service.isShuffle = true;
        host.run(30_100);
        playing();
        // Shuffle may pick any of the three ids, the current one included.
        assertTrue(Arrays.asList(1, 2, 3).contains(storage.loadAudioId()));
    }

    @Test
    public void resumeStartsWherePauseLeft() {
        play(2);
        host.run(5_000);
        service.pauseMedia();
        // The position read just after pausing must stay put through five more seconds and is
        // where playback resumes.
        long paused = service.getCurrentPosition();
        host.run(5_000);
        assertEquals(PlaybackStatus.PAUSED, service.playbackStatus);
        assertEquals(paused, service.getCurrentPosition());
        service.resumeMedia();
        playing();
        assertEquals(paused, service.getCurrentPosition());
        assertTrue(paused >= 4_900);
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        play(1);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2, and regaining focus brings it back to 1.
        assertEquals(0.2f, service.mediaPlayer.getVolume(), 0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStatus.PAUSED, service.playbackStatus);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing();
        assertEquals(1f, service.mediaPlayer.getVolume(), 0);

        // After a pause by the user, a transient loss followed by a regain must not start
        // playback.
        service.pauseMedia();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run(100);
        assertEquals(PlaybackStatus.PAUSED, service.playbackStatus);

        service.playMedia();
        playing();
        // A permanent focus loss pauses and also stops the player.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackStatus.PAUSED, service.playbackStatus);
        assertFalse(service.mediaPlayer.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePreparedStopsThePlayer() {
        // With no track id stored, preparing goes straight to STOP.
        service.onStartCommand(new Intent(), 0, 1);
        service.prepareMedia();
        assertEquals(PlaybackStatus.STOP, service.playbackStatus);

        storage.storeAudioId(1);
        // A dropped connection on the track's media URL also ends in STOP, with the internet error
        // toast.
        answer("/v2/media/1", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        service.prepareMedia();
        host.until(() -> service.playbackStatus == PlaybackStatus.STOP);
        assertEquals("Internet error", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads a private lock field by reflection and calls its isHeld method reflectively, which
     * works for both the wifi lock and the wake lock.
     */
    private boolean held(String lock) throws Exception {
        Field field = MediaPlayerService.class.getDeclaredField(lock);
        field.setAccessible(true);
        Object value = field.get(service);
        return (Boolean) value.getClass().getMethod("isHeld").invoke(value);
    }

    @Test
    public void unbindAndDestroyReleaseThePlayerItsLocksAndTheFocus() throws Exception {
        play(1);
        service.pauseMedia();
        service.playMedia();
        playing();
        // Both locks are held while playing, and unbinding releases them.
        assertTrue(held("wifiLock") && held("wakeLock"));
        service.onUnbind(new Intent());
        assertFalse(held("wifiLock") || held("wakeLock"));

        play(2);
        SimpleExoPlayer player = service.mediaPlayer;
        service.onDestroy();
        // onDestroy leaves the player idle, releases the wifi lock and abandons audio focus with
        // the service as listener.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertFalse(held("wifiLock"));
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        assertSame(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
