/*
 * Plays the stored playlist with ExoPlayer, as a service that is both started and bound.
 * StorageUtil holds the playlist and the current track id, which prepareToPlay, the skip methods
 * and the end-of-track handler read and write. For each track, the playable URL is fetched with
 * Retrofit from streamUrlV2, turned into an HLS source and prepared. playbackStatus is the shared
 * state, and each change to it is announced through an OnPlaybackStatus event, with OnNewTrack
 * posted when the track changes. Audio focus changes pause, duck or resume playback, and the Wi-Fi
 * and wake locks are held while streaming or playing and let go on pause or release.
 */
package com.studio.popmusic.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.studio.popmusic.Api.SoundCloudV2ApiBuilder;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.UI.MainActivity;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.event.OnNewTrack;
import com.studio.popmusic.event.OnPlaybackStatus;
import com.studio.popmusic.model.StreamUrlResponse;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.util.Helper;
import com.studio.popmusic.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MediaPlayerService extends Service
        implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {
    // Media Player
    public SimpleExoPlayer mediaPlayer;
    /**
     * Read directly by the fragment. It starts at STOP and changes on prepare, pause, player READY
     * and release, and goes back to STOP when a track cannot be prepared.
     */
    public PlaybackStatus playbackStatus = PlaybackStatus.STOP;

    /**
     * Stays at -1 until a stored track id is found in the list.
     */
    public int getAudioIndex() {
        return audioIndex;
    }

    public void setAudioIndex(int audioIndex) {
        this.audioIndex = audioIndex;
    }

    /**
     * Saved by pauseMedia and used by resumeMedia to seek back before playing again.
     */
    private long resumePosition;

    /**
     * Copy of the stored playlist, reloaded in onStartCommand and prepareToPlay. The skip methods
     * index into it.
     */
    private ArrayList<Track> audioList;
    private Track activeAudio;
    // The stream URL request in flight; a newer track cancels it.
    private Call<StreamUrlResponse> streamUrlCall;
    private final IBinder iBinder = new LocalBinder();
    private PowerManager.WakeLock wakeLock;
    private int audioIndex = -1;
    private WifiManager.WifiLock wifiLock;
    /**
     * Read when a track ends. Repeat wins over shuffle: while isRepeat is set, the stored id is
     * left alone and the same track is prepared again.
     */
    public boolean isRepeat = false;
    public boolean isShuffle = false;

    private static final String NOW_PLAYING_CHANNEL = "com.studio.popmusic.NOW_PLAYING";
    private static final int    NOTIFICATION_ID = 101;
    /**
     * Set only when a transient focus loss pauses a playing track, so regaining focus resumes only
     * that pause. pauseMedia clears it.
     */
    private boolean isResumeAfterLossFocus = false;

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        // Perform one-time setup procedures
        super.onCreate();

        // The locks are created once. They are taken while streaming or playing and released in
        // pauseMedia and releaseMedia.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "myWifiLock");


        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. Only playMedia takes it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicService");

        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The current playlist and track id are read from storage
        try {
            StorageUtil storage = new StorageUtil(getApplicationContext());
            audioList = storage.loadAudio();
            int audioId = storage.loadAudioId();
            // If the stored id is not in the list, audioIndex keeps its earlier value, which on a
            // first start is -1.
            for (Track t: audioList) {
                if(t.id == audioId){
                    this.audioIndex = audioList.indexOf(t);
                    break;
                }
            }

            if (this.audioIndex != -1 && this.audioIndex < audioList.size()) {
                //index is in a valid range
                activeAudio = audioList.get(this.audioIndex);
            } else {
                Log.e("ERROR", "Stop self");
                stopSelf();
            }
        } catch (NullPointerException e) {
            Log.e("ERROR", "Stop self");
            // stopSelf only requests the stop, so the method still goes on to request focus and
            // set up the player.
            stopSelf();
        }

        //Request audio focus
        if (!requestAudioFocus()) {
            Log.e("Error", "cannot request focus");
            Log.e("ERROR", "Stop self");

            stopSelf();
        }


        // Creates the player only if none exists, then registers this service for state changes.
        initMediaPlayer();

        //the service is restarted by the system if it gets killed
        return START_STICKY;
    }

    /**
     * The channel id must match the one passed to the builder in buildNotification. On API 26 and
     * later, a notification posted to a channel that does not exist is not shown.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.now_playing_notification_channel_name);
            String description = getString(R.string.now_playing_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOW_PLAYING_CHANNEL, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Posts an ongoing notification titled with activeAudio, so activeAudio must be set first. It
     * reuses NOTIFICATION_ID, so each new track replaces the previous notification, and tapping it
     * opens MainActivity.
     */
    private void buildNotification() {

        Intent appAlert = new Intent(this, MainActivity.class);
        appAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent launcher = PendingIntent.getActivity(this,  0, appAlert, 0);

        Bitmap largeImage = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        final Notification notification = new NotificationCompat.Builder(MediaPlayerService.this, NOW_PLAYING_CHANNEL)
                .setContentTitle(this.getResources().getString(R.string.app_name))
                .setContentText(activeAudio.title).setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(largeImage, 128, 128, false))
                .setContentIntent(launcher)
                .setOngoing(true)
                .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(NOTIFICATION_ID, notification);


    }

    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Returns true only when focus is granted. Focus changes are then delivered to
        // onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Service lifecycle methods
     */

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("My error", "on unbind");
        // Playback is torn down when the last client unbinds. Returning false means later binds do
        // not get an onRebind call.
        if(mediaPlayer.isPlaying())
        {
            try {
                mediaPlayer.stop();
            }catch (Exception ex){
                Log.e("My error", ex.getMessage());
            }
        }

        releaseMedia();

        stopForeground(true);
        // Removes the now-playing notification together with the player.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMedia();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

    }

    /**
     * Handle Audio focus change
     */

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.e("ERROR", Integer.toString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                try {
                    // A released player is replaced with a new one, but nothing is prepared until
                    // prepareMedia runs.
                    if (mediaPlayer == null) {
                        initMediaPlayer();
                    }
                    else if (!mediaPlayer.isPlaying()&& isResumeAfterLossFocus) resumeMedia();
                    // Restores full volume after ducking.
                    mediaPlayer.setVolume(1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause, and stay paused when focus
                // returns
                try {
                    // pauseMedia clears isResumeAfterLossFocus, so playback stays paused when
                    // focus comes back.
                    pauseMedia();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, pause and resume once focus returns
                try {
                    if (mediaPlayer.isPlaying()) {
                        // pauseMedia runs first because it clears the flag; setting the flag
                        // afterwards is what lets the next focus gain resume.
                        pauseMedia();
                        isResumeAfterLossFocus = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //otherwise the service will continue to run uninterrupted
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but its ok to keep playing at an attenuated level
                try {
                    // Ducks to 20% volume; the volume goes back to 1.0 when focus is gained again.
                    if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.2f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Clients in the same process get the service instance directly through this binder.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    public void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext());
        }
        // Runs on every call, including a repeat call from onStartCommand.
        mediaPlayer.addListener(this);
    }

    /**
     * Position in milliseconds, passed straight to ExoPlayer.
     */
    public void seekTo(int seekValue) {
        mediaPlayer.seekTo(seekValue);
    }

    public long getCurrentPosition(){
        // Returns 0 after the player has been released.
        if(mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        return 0;
    }

    /**
     * Returns 0 while idle or buffering, or released; a duration is reported only once READY or
     * ENDED.
     */
    public long getDuration(){
        int playState = mediaPlayer != null ? mediaPlayer.getPlaybackState() : Player.STATE_IDLE;
        if(playState == Player.STATE_READY || playState == Player.STATE_ENDED){
            if(mediaPlayer != null)
                return mediaPlayer.getContentDuration();
        }
        return 0;
    }

    /**
     * Re-reads the list and stored id, resets the player, then fetches the stream URL
     * asynchronously. No stored track, a failure or an empty body set playbackStatus back to STOP.
     */
    public void prepareToPlay(){
        try {
            StorageUtil storage = new StorageUtil(getApplicationContext());
            audioList = storage.loadAudio();
            int audioId = storage.loadAudioId();
            for (Track t: audioList) {
                if(t.id == audioId){
                    this.audioIndex = audioList.indexOf(t);
                    break;
                }
            }

            if (this.audioIndex != -1 && this.audioIndex < audioList.size()) {
                //index is in a valid range
                activeAudio = audioList.get(this.audioIndex);
            } else {
                Log.e("ERROR", "Stop self");
                stopSelf();
                playbackStatus = PlaybackStatus.STOP;
                EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.STOP));
                return;
            }
        } catch (NullPointerException e) {
            Log.e("ERROR", "null");
            Log.e("ERROR", "Stop self");
            stopSelf();
            playbackStatus = PlaybackStatus.STOP;
            EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.STOP));
            return;
        }
        // Resetting now stops the old track's audio while the new URL is being fetched.
        mediaPlayer.stop(true);
        Log.e("ERROR", "reset");

        // Only one URL request is kept at a time, so a quick skip cannot prepare an older track
        // after a newer one.
        if (streamUrlCall != null) {
            streamUrlCall.cancel();
        }
        streamUrlCall = SoundCloudV2ApiBuilder.getService()
                .getStreamUrl(activeAudio.streamUrlV2,
                        ServerConfig.getConfigString(this.getApplicationContext(), "ACCESS_TOKEN"));
        streamUrlCall.enqueue(new Callback<StreamUrlResponse>() {
                    @Override
                    public void onResponse(
                            Call<StreamUrlResponse> call,
                            Response<StreamUrlResponse> response) {
                        // response.body() is null for unsuccessful HTTP responses, so these fail
                        // the same way as a network error.
                        StreamUrlResponse trackResponse = response.body();
                        // unsuccessful responses carry no body
                        if (trackResponse == null) {
                            playbackStatus = PlaybackStatus.STOP;
                            EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.STOP));
                            Helper.showMessage(getApplicationContext(), "Internet error");
                            return;
                        }
                        Uri uri = Uri.parse(trackResponse.url);


                        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                                Util.getUserAgent(getApplicationContext(), "app-name"));
                        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

                        mediaPlayer.prepare(mediaSource);

                        // Playback starts once the player reaches READY, and onPlayerStateChanged
                        // then sets PLAYING.
                        mediaPlayer.setPlayWhenReady(true);

                        // Only the Wi-Fi lock is taken here; the wake lock is taken only in
                        // playMedia.
                        if (!wifiLock.isHeld()) {
                            wifiLock.acquire();
                        }

                        Log.e("ERROR", "preparing");
                        buildNotification();
                    }

                    @Override
                    public void onFailure(Call<StreamUrlResponse> call, Throwable t) {
                        // A cancelled request was replaced by a newer track or released.
                        if (call.isCanceled()) {
                            return;
                        }
                        playbackStatus = PlaybackStatus.STOP;
                        EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.STOP));
                        Helper.showMessage(getApplicationContext(), "Internet error");
                    }
                });
    }

    /**
     * PREPARING is posted before the asynchronous fetch, so the mini player shows its spinner at
     * once.
     */
    public void prepareMedia(){
        playbackStatus = PlaybackStatus.PREPARING;
        EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.PREPARING));
        prepareToPlay();
    }

    /**
     * Does nothing while already playing. Otherwise it takes both locks and asks the player to
     * play.
     */
    public void playMedia() {
        if (!mediaPlayer.isPlaying()) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            mediaPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * A released player is dropped, so initMediaPlayer creates a new one; the stream request and
     * the locks are let go with it.
     */
    public void releaseMedia() {
        if (streamUrlCall != null) {
            streamUrlCall.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // The field becomes STOP while subscribers receive RELEASED, which the mini player
            // leaves unhandled.
            playbackStatus = PlaybackStatus.STOP;
            EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.RELEASED));
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }



    /**
     * Acts only while playing. It saves the position, announces PAUSED, and lets go of both locks.
     */
    public void pauseMedia() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.setPlayWhenReady(false);
            isResumeAfterLossFocus = false;
            playbackStatus = PlaybackStatus.PAUSED;
            EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.PAUSED));
            resumePosition = mediaPlayer.getCurrentPosition();
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Acts only when the status is PAUSED, seeking back to the saved position. It takes only the
     * Wi-Fi lock.
     */
    public void resumeMedia() {
        if (!mediaPlayer.isPlaying()) {
            if(playbackStatus == PlaybackStatus.PAUSED){
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
                mediaPlayer.seekTo(resumePosition);
                mediaPlayer.setPlayWhenReady(true);
            }
        }
    }


    /**
     * Wraps from the last track to the first; with 3 tracks, index 2 becomes 0. The new id is
     * stored before prepareMedia because prepareToPlay reads the track from storage.
     */
    public void skipToNext() {


        if (audioIndex == audioList.size() - 1) {
            //if last in playlist
            audioIndex = 0;
            activeAudio = audioList.get(audioIndex);
        } else {
            //get next in playlist
            activeAudio = audioList.get(++audioIndex);
        }

        StorageUtil storageUtil = new StorageUtil(getApplicationContext());
        storageUtil.storeAudioId(audioList.get(audioIndex).id);

        mediaPlayer.stop(true);
        prepareMedia();
        // Posted after preparation starts, so the mini player reads the id that was just stored.
        EventBus.getDefault().post(new OnNewTrack());
    }

    /**
     * Wraps from the first track to the last; with 3 tracks, index 0 becomes 2.
     */
    public void skipToPrevious() {

        if (audioIndex == 0) {
            //if first in playlist
            //set index to the last of audioList
            audioIndex = audioList.size() - 1;
            activeAudio = audioList.get(audioIndex);
        } else {
            //get previous in playlist
            activeAudio = audioList.get(--audioIndex);
        }

        StorageUtil storageUtil = new StorageUtil(getApplicationContext());
        storageUtil.storeAudioId(audioList.get(audioIndex).id);

        mediaPlayer.stop(true);
        prepareMedia();
        EventBus.getDefault().post(new OnNewTrack());
    }

    /***
     * Player.EventListener
     */

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(this.getClass().getName(), playWhenReady + " " + playbackState);
        // PLAYING is set only once the player is READY with playWhenReady on. Pausing posts its
        // own status.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            // media actually playing
            playbackStatus = PlaybackStatus.PLAYING;
            EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.PLAYING));
        }
        // Reads the playlist and id from storage; if the id is missing, index falls back to 0.
        if (playbackState == Player.STATE_ENDED) {
            // media actually finished playing
            StorageUtil storageUtil = new StorageUtil(this);
            List<Track> audios = storageUtil.loadAudio();
            int audioId = storageUtil.loadAudioId();
            int index = 0;
            for (Track t: audios) {
                if(t.id == audioId){
                    index = audios.indexOf(t);
                    break;
                }
            }

            // Normal play moves to the next track and wraps at the end; with 4 tracks, index 3
            // becomes 0. Shuffle stores a random track, which may be the same one, and repeat
            // leaves the stored id as it is.
            if (!isShuffle && !isRepeat) {
                // advance to the next track, wrapping around at the end
                if(index == audioList.size() -1)
                    index = 0;
                else
                    index += 1;
                storageUtil.storeAudioId(audios.get(index).id);
            } else if (!isRepeat && isShuffle) {
                Random rand = new Random();
                storageUtil.storeAudioId(audios.get(rand.nextInt(audios.size())).id);
            }
            // COMPLETE and OnNewTrack are posted before prepareMedia posts PREPARING, and the next
            // track is then read from the stored id.
            mediaPlayer.stop(true);
            EventBus.getDefault().post(new OnPlaybackStatus(PlaybackStatus.COMPLETE));
            EventBus.getDefault().post(new OnNewTrack());
            prepareMedia();
        }
    }
}
