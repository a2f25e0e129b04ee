package com.studio.popmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;

import com.google.gson.Gson;
import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.util.StorageUtil;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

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
        host.until(() -> service.playbackStatus == PlaybackStatus.PLAYING && service.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAround() {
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
        host.run(30_100);
        playing();
        assertEquals(1, storage.loadAudioId());

        service.isRepeat = true;
        host.run(30_100);
        playing();
        assertEquals(1, storage.loadAudioId());

        service.isRepeat = false;
        service.isShuffle = true;
        host.run(30_100);
        playing();
        assertTrue(Arrays.asList(1, 2, 3).contains(storage.loadAudioId()));
    }

    @Test
    public void resumeStartsWherePauseLeft() {
        play(2);
        host.run(5_000);
        service.pauseMedia();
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
        assertEquals(0.2f, service.mediaPlayer.getVolume(), 0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStatus.PAUSED, service.playbackStatus);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing();
        assertEquals(1f, service.mediaPlayer.getVolume(), 0);

        service.pauseMedia();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run(100);
        assertEquals(PlaybackStatus.PAUSED, service.playbackStatus);
    }
}
