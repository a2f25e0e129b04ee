/*
 * Checks playback through the app's screens on an AppHost: each test starts the main screen with a
 * number of tracks and acts on its views. It then either waits with host.until for the service's
 * playbackStatus, since the stub player fetches the HLS playlist on its own thread, or runs looper
 * time with host.run, which moves the player's clock. The checks read MediaPlayerService,
 * StorageUtil, view texts and the panel state.
 */
package com.studio.popmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.fragment.MediaPlayerFragment;
import com.studio.popmusic.util.StorageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PlayerTest extends AppTestBase {
    /**
     * Waits for PLAYING, then runs one second of looper time so that the stub player's position,
     * which follows SystemClock, moves past the start.
     */
    private void playFromMain(int count, int position) {
        startMain(count);
        tap(R.id.track_list, position);
        host.until(() -> host.service.playbackStatus == PlaybackStatus.PLAYING);
        host.run(1000);
    }

    /**
     * One 16 ms frame after the click lets work posted to the main looper run before the caller
     * asserts.
     */
    private void click(int id) {
        host.current.findViewById(id).performClick();
        host.run(16);
    }

    private String text(int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    private PanelState panel() {
        return ((SlidingUpPanelLayout) host.current.findViewById(R.id.track_layout)).getPanelState();
    }

    @Test
    public void tappingATrackPlaysItsStream() {
        // Position 1 of three rows is the track whose id is 2 and whose title is Track 2, as the
        // assertions below show.
        playFromMain(3, 1);

        StorageUtil storage = new StorageUtil(host.app);
        assertEquals(2, storage.loadAudioId());
        assertEquals(3, storage.loadAudio().size());
        assertEquals(TOKEN, asked("/v2/media/2", "access_token").get(0));
        // 30 000 ms is the sum of the #EXTINF durations in the HLS playlist that the stub player
        // loaded, shown as 00:30 in the end time.
        assertEquals(30_000, host.service.getDuration());
        assertTrue(host.service.getCurrentPosition() >= 900);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Track 2", text(R.id.selected_track_title));
        assertEquals("Track 2", text(R.id.mediaPlayerTitle));
        assertEquals("00:30", text(R.id.endTimeText));
        assertEquals(PanelState.EXPANDED, panel());
    }

    @Test
    public void theFullAndTheMiniPlayerControlPlayback() {
        playFromMain(3, 0);
        StorageUtil storage = new StorageUtil(host.app);
        click(R.id.playBtn);
        assertEquals(PlaybackStatus.PAUSED, host.service.playbackStatus);
        click(R.id.playBtn);
        host.until(() -> host.service.playbackStatus == PlaybackStatus.PLAYING);
        SeekBar seekBar = host.current.findViewById(R.id.seekbar);
        seekBar.setProgress(12_000);
        // setProgress alone does not seek; the seek happens in the listener's onStopTrackingTouch,
        // so the test calls it as the end of a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The position is exactly 12 000 because no looper time has run since the seek, so the
        // stub's clock has not moved.
        assertEquals(12_000, host.service.getCurrentPosition());
        click(R.id.shuffleBtn);
        click(R.id.repeatBtn);
        assertTrue(host.service.isShuffle && host.service.isRepeat);
        // From the first of three tracks, previous goes to id 3 and next goes back to id 1, even
        // with shuffle on.
        click(R.id.prevBtn);
        assertEquals(3, storage.loadAudioId());
        click(R.id.nextBtn);
        assertEquals(1, storage.loadAudioId());
        host.until(() -> host.service.playbackStatus == PlaybackStatus.PLAYING);

        host.current.onBackPressed();
        host.run(1000);
        assertEquals(PanelState.COLLAPSED, panel());
        assertFalse(host.current.isFinishing());
        click(R.id.btn_next);
        assertEquals(2, storage.loadAudioId());
        host.until(() -> host.service.playbackStatus == PlaybackStatus.PLAYING);
        host.run(100);
        assertEquals("Track 2", text(R.id.selected_track_title));
        click(R.id.btn_play);
        assertEquals(PlaybackStatus.PAUSED, host.service.playbackStatus);
        click(R.id.fragment_mini_player);
        host.run(1000);
        assertEquals(PanelState.EXPANDED, panel());
    }

    @Test
    public void theFullPlayerControlsWaitForTheService() {
        // Bindings to the service now fail, so the screen never gets it; the full player's buttons
        // must then do nothing, and the status stays STOP.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, MediaPlayerService.class));
        startMain(2);
        click(R.id.playBtn);
        click(R.id.nextBtn);
        click(R.id.prevBtn);
        assertFalse(host.current.isFinishing());
        assertEquals(PlaybackStatus.STOP, host.service.playbackStatus);
    }

    @Test
    public void sharingNamesThePlayingTrackAndTheApp() {
        playFromMain(2, 1);
        MediaPlayerFragment player = (MediaPlayerFragment) host.current.getFragmentManager()
                .findFragmentById(R.id.media_player_container);
        // The popup is never shown: its menu is inflated and the fragment's click handler is
        // called directly with the share item.
        PopupMenu menu = new PopupMenu(host.current, host.current.findViewById(R.id.btn_options));
        menu.inflate(R.menu.menu_player);
        player.onMenuItemClick(menu.getMenu().findItem(R.id.share));
        host.run(16);

        assertEquals(Intent.ACTION_CHOOSER, host.outside.getAction());
        Intent send = host.outside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Track 2") && text.contains("PopMusic"));
        assertEquals("shareTrack id=2 name=Track 2", ShadowLog.getLogsForTag("EvenLog").get(1).msg);
    }
}
