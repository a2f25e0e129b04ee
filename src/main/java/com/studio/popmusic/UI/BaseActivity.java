/*
 * Shared base for screens with the player. onCreate readies the database and the ads, then starts
 * and binds MediaPlayerService. Once connected, the service is kept in player and announced with
 * OnBoundMediaService. The control handlers read player.playbackStatus to choose between prepare,
 * resume and pause, and each returns early while serviceBound is false. The activity is registered
 * on EventBus only between onStart and onStop, so interstitial requests are served only while the
 * screen is visible. Subclasses such as MainActivity call addFragments once their layout holds the
 * two containers.
 */
package com.studio.popmusic.UI;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.InterstitialAd;
import com.studio.popmusic.R;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.database.DatabaseManager;
import com.studio.popmusic.event.OnBoundMediaService;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.fragment.MediaPlayerFragment;
import com.studio.popmusic.fragment.MiniPlayerFragment;
import com.studio.popmusic.service.MediaPlayerService;
import com.studio.popmusic.util.AdManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screens with the player: starts and binds MediaPlayerService, hosts the mini player and the full
 * player, and hears the ad events while started.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Null until onServiceConnected runs, so getService can return null before the binding
     * completes.
     */
    protected MediaPlayerService player;
    /**
     * Guards the control handlers: it is set on connect and cleared on disconnect and in
     * onDestroy.
     */
    protected boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            player = ((MediaPlayerService.LocalBinder) service).getService();
            serviceBound = true;
            // The player fragments wait for this event to read the service.
            EventBus.getDefault().post(new OnBoundMediaService(player));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // player keeps its last value here; only this flag stops the handlers from using it.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both run on every create; AdManager.init keeps the interstitial made by its first call.
        DatabaseManager.init(getApplicationContext());
        AdManager.getInstance().init(getApplicationContext());

        // Started as well as bound, so that onStartCommand creates the player.
        Intent intent = new Intent(this, MediaPlayerService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        // Cleared by hand because unbinding does not call onServiceDisconnected.
        serviceBound = false;
    }

    /**
     * Puts the mini player on top of the panel and the full player below it.
     */
    protected void addFragments() {
        getFragmentManager().beginTransaction()
                .add(R.id.mini_player_container, new MiniPlayerFragment())
                .add(R.id.media_player_container, new MediaPlayerFragment())
                .commit();
        // commit is asynchronous, so the fragments may not be attached yet when this hook runs.
        afterAddFragments();
    }

    protected void afterAddFragments() {
    }

    public MediaPlayerService getService() {
        return player;
    }

    public void onPressPlayerControl(View v) {
        if (!serviceBound) return;

        // Example: STOP prepares the stored track, PAUSED resumes and PLAYING pauses; PREPARING,
        // COMPLETE and RELEASED fall through and do nothing.
        if (player.playbackStatus == PlaybackStatus.STOP) {
            player.prepareMedia();
        } else if (player.playbackStatus == PlaybackStatus.PAUSED) {
            player.resumeMedia();
        } else if (player.playbackStatus == PlaybackStatus.PLAYING) {
            player.pauseMedia();
        }
    }

    public void onPressNextControl(View v) {
        if (!serviceBound) return;
        player.skipToNext();
    }

    public void onPressPreviousControl(View v) {
        if (!serviceBound) return;
        player.skipToPrevious();
    }

    /**
     * Shows the interstitial when one is loaded; its callback, if any, runs when it closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnShowIntersAds(OnShowIntersAds event) {
        InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();
        // When no ad is loaded, nothing happens here and event.callback is not run.
        if (interstitialAd.isLoaded()) {
            if (event.callback != null) {
                // Kept on the shared AdManager, whose onAdClosed runs it once and clears it.
                AdManager.getInstance().setCallable(event.callback);
            }
            interstitialAd.show();
        }
    }
}
