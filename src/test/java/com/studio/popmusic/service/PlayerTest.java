package com.studio.popmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.widget.TextView;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.util.StorageUtil;

import org.junit.Test;

public class PlayerTest extends AppTestBase {
    @Test
    public void tappingATrackPlaysItsStream() {
        startMain(3);
        tap(R.id.track_list, 1);
        host.until(() -> host.service.playbackStatus == PlaybackStatus.PLAYING);

        StorageUtil storage = new StorageUtil(host.app);
        assertEquals(2, storage.loadAudioId());
        assertEquals(3, storage.loadAudio().size());
        assertEquals(TOKEN, asked("/v2/media/2", "access_token").get(0));
        assertEquals(30_000, host.service.getDuration());
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        host.run(500);
        assertEquals("Track 2", ((TextView) host.current.findViewById(R.id.selected_track_title)).getText().toString());
        assertEquals("Track 2", ((TextView) host.current.findViewById(R.id.mediaPlayerTitle)).getText().toString());
        assertTrue(host.service.getCurrentPosition() > 0);
    }
}
