/*
 * Drives the full-screen player panel by mirroring the state of a MediaPlayerService and
 * forwarding button, seek and menu actions to it. The service reference comes only from an
 * OnBoundMediaService event on the EventBus, so every control handler returns early until that
 * event has been received. Track title, artwork and counts are read from StorageUtil, while status
 * changes come in as OnPlaybackStatus events. Two Handlers drive the UI: one updates elapsed time
 * and the seek bar, and the other flips a card between its two sides. Panel expand and collapse
 * events start and stop both, and button presses counted against a server-configured rate post
 * OnShowIntersAds.
 */
package com.studio.popmusic.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.dialog.AddPlaylistDialog;
import com.studio.popmusic.event.OnAddedToPlaylist;
import com.studio.popmusic.event.OnBoundMediaService;
import com.studio.popmusic.event.OnNewTrack;
import com.studio.popmusic.event.OnPanelCollapsed;
import com.studio.popmusic.event.OnPanelExpanded;
import com.studio.popmusic.event.OnPlaybackStatus;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.service.MediaPlayerService;
import com.studio.popmusic.util.AdManager;
import com.studio.popmusic.util.EvenLog;
import com.studio.popmusic.util.FormatNumber;
import com.studio.popmusic.util.Helper;
import com.studio.popmusic.util.StorageUtil;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for the seek bar, for clicks on every button and on the root view, and
 * for the options popup menu, so each callback branches on the view or item id.
 */
public class MediaPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private ImageView playBtn, shuffleBtn, repeatBtn, optionButton;
    private ImageView backButton;
    /**
     * Last playback position in milliseconds, written by setSeekBarInformation and by
     * updateSongTime.
     */
    private double startTime = 0;
    /**
     * Runs updateSongTime on the main thread; its callbacks are removed in onStop, onDestroy, on
     * panel collapse and on a RELEASED status.
     */
    private Handler mediaPlayerHandler = new Handler();
    private TextView startTimeText, endTimeText, trackTitle, numberOfPlay, numberOfFavourite;
    private SeekBar seekBar;
    private ProgressBar spinner;
    private ImageView mediaPlayerImage;
    private MediaPlayerService mediaPlayerService;

    private OnFragmentInteractionListener mListener;
    /**
     * Static, so press counts are shared by all instances and carry over when the fragment is
     * recreated; prev and next share countNav, and play uses countPlay.
     */
    private static int countNav = 0, countPlay = 0;
    private EasyFlipView easyFlipView;
    /**
     * Schedules switchBannerRect; cleared together with mediaPlayerHandler whenever the panel
     * stops updating.
     */
    private Handler switchBannerRectHandler = new Handler();
    private AdView avBannerRect;
    /**
     * Set once the views exist, so onBoundService only touches widgets after onCreateView has run.
     */
    private Boolean viewCreated = false;
    /**
     * Kept so that setOnAddedToPlaylist can dismiss the dialog opened from the options menu.
     */
    private AddPlaylistDialog dialog;
    /**
     * Stored in onAttach for showMenu, which returns without showing a menu while it is null.
     */
    private Context context;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration happens after the view is built and is undone in onDestroy, so events are
        // delivered to this fragment only between those two callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_player, container, false);

        playBtn = view.findViewById(R.id.playBtn);
        ImageView prevBtn = view.findViewById(R.id.prevBtn);
        ImageView nextBtn = view.findViewById(R.id.nextBtn);
        shuffleBtn = view.findViewById(R.id.shuffleBtn);
        repeatBtn = view.findViewById(R.id.repeatBtn);
        seekBar = view.findViewById(R.id.seekbar);
        startTimeText = view.findViewById(R.id.startTimeText);
        endTimeText = view.findViewById(R.id.endTimeText);
        mediaPlayerImage = view.findViewById(R.id.mediaPlayerImage);
        trackTitle = view.findViewById(R.id.mediaPlayerTitle);
        avBannerRect = view.findViewById(R.id.av_banner_rect);
        easyFlipView = view.findViewById(R.id.easyFlipView2);
        backButton = view.findViewById(R.id.btn_back);
        optionButton = view.findViewById(R.id.btn_options);
        numberOfPlay = view.findViewById(R.id.no_play);
        numberOfFavourite = view.findViewById(R.id.no_favourite);
        spinner = view.findViewById(R.id.spinner);
        // The loading spinner starts hidden; setIconBackground shows it only for PREPARING.
        spinner.setVisibility(View.GONE);

        backButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        playBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        prevBtn.setOnClickListener(this);
        repeatBtn.setOnClickListener(this);
        shuffleBtn.setOnClickListener(this);
        view.setOnClickListener(this);


        // Both calls can run before the service is bound: track details come from storage, while
        // the shuffle and repeat icons are left unset until mediaPlayerService is non-null.
        setTrackInformation();
        setToggleAndShuffleState();


        // Covers the case where the service was bound before the view existed: onBoundService
        // skipped the widget updates, so the play icon is drawn here instead.
        viewCreated = true;
        if (mediaPlayerService != null) {
            setIconBackground(mediaPlayerService.playbackStatus);
        }

        return view;
    }

    private void loadBannerAd() {
        // The rectangle banner is made visible and loaded only when the server config flag IS_ADS
        // equals 1; otherwise the view keeps its layout visibility.
        if(ServerConfig.getConfigInt(getActivity(),"IS_ADS")==1) {
            avBannerRect.setVisibility(View.VISIBLE);
            AdManager.getInstance().loadBanner(avBannerRect);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the flip cycle and, after a 500 ms delay, the 100 ms time-update loop; onStop
        // removes both.
        setDelaytime();
        mediaPlayerHandler.postDelayed(updateSongTime, 500);
    }

    // The back side (banner) stays longer than the front side
    private void setDelaytime() {
        // The first delay depends on which side is showing now, so a restart from the back side
        // waits 20000 ms and one from the front waits 3400 ms.
        if (easyFlipView.isBackSide()) {
            switchBannerRectHandler.postDelayed(switchBannerRect, 20000);
        } else {
            switchBannerRectHandler.postDelayed(switchBannerRect, 3400);
        }
    }

    /**
     * Makes loadBannerAd run only on the first panel expansion of this instance.
     */
    private boolean isLoadBannerRect = false;
    private Runnable switchBannerRect = new Runnable() {
        @Override
        public void run() {
            // Flips first and then reads the new side, so each delay is chosen for the side now
            // visible, which alternates waits of 20000 ms and 3400 ms.
            easyFlipView.flipTheView();
            if (easyFlipView.isBackSide()) {
                switchBannerRectHandler.postDelayed(this, 20000);
            } else {
                switchBannerRectHandler.postDelayed(this, 3400);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Stops both repeating runnables, which reschedule themselves and would otherwise keep
        // updating views while the fragment is not visible.
        mediaPlayerHandler.removeCallbacksAndMessages(null);
        switchBannerRectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the register call in onActivityCreated; the banner is
        // destroyed and the field set to null so the later pause and resume checks skip it.
        EventBus.getDefault().unregister(this);
        if (avBannerRect != null) {
            avBannerRect.destroy();
            avBannerRect = null;
        }
        mediaPlayerHandler.removeCallbacksAndMessages(null);
        switchBannerRectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (avBannerRect != null) {
            avBannerRect.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While no service is bound the banner is not resumed here; onPanelExpanded can still
        // resume it.
        if (mediaPlayerService == null) return;
        if (avBannerRect != null) {
            avBannerRect.resume();
        }
    }

    /**
     * Public so that the new-track and complete events can refresh the title, artwork, play count
     * and favourite count from whatever track id is stored.
     */
    public void setTrackInformation() {
        StorageUtil storageUtil = new StorageUtil(getActivity());
        List<Track> list;
        Track currentTrack;
        int trackId, pos = 0;
        trackId = storageUtil.loadAudioId();
        // A stored id of -1 means no track is selected, so the current texts and image stay as
        // they are.
        if (trackId == -1) {
            return;
        }
        list = storageUtil.loadAudio();

        // Get index of playing track
        for (Track track : list) {
            if (track.id == trackId) {
                pos = list.indexOf(track);
                break;
            }
        }
        // When no track matches the id, pos keeps its initial 0 and the first track in the list is
        // shown.
        if (list.size() == 0) return;
        // Out-of-range positions reset the stored id to the first track and show a message, so
        // later reads of the id point at a listed track.
        if(pos < 0 || pos >= list.size()) {
            storageUtil.storeAudioId(list.get(0).id);
            Helper.showMessage(getActivity(),"Somethings went wrong, reset media player...");
            pos = 0;
        }
        currentTrack = list.get(pos);
        trackTitle.setText(currentTrack.title);
        // Glide loads the high-resolution artwork asynchronously, showing the headphone drawable
        // until it arrives.
        Glide.with(this)
                .load(currentTrack.getHighArtworkUrl())
                .placeholder(R.drawable.headphone)
                .into(mediaPlayerImage);
        numberOfPlay.setText(FormatNumber.format(currentTrack.playbackCount));
        numberOfFavourite.setText(FormatNumber.format(currentTrack.favoritingsCount));
    }

    private void setToggleAndShuffleState() {
        // Icons show the service flags, bright when on and blurred when off, and are left as they
        // are until a service is bound.
        if (mediaPlayerService == null) {
            return;
        }
        if (mediaPlayerService.isShuffle) {
            shuffleBtn.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleBtn.setImageResource(R.drawable.ic_shuffle_blur);
        }

        if (mediaPlayerService.isRepeat) {
            repeatBtn.setImageResource(R.drawable.ic_repeat_white);
        } else {
            repeatBtn.setImageResource(R.drawable.ic_repeat_blur);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The Activity must implement OnFragmentInteractionListener; any other host makes attach
        // throw a RuntimeException.
        this.context = context;
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setSeekBarInformation() {
        if (mediaPlayerService == null) {
            return;
        }
        // The seek bar's maximum is the duration in milliseconds and its progress the current
        // position, so seekBar.getProgress() can be passed directly to seekTo.
        startTime = mediaPlayerService.getCurrentPosition();
        double finalTime = mediaPlayerService.getDuration();
        seekBar.setMax((int) finalTime);
        seekBar.setProgress((int) startTime);
        startTimeText.setText(getTimeMediaPlayer(startTime));
        endTimeText.setText(getTimeMediaPlayer(finalTime));
    }

    // Formats a time in milliseconds as mm:ss
    private String getTimeMediaPlayer(double time) {
        // Example: 125000 ms gives 2 minutes, and 125 seconds minus 120 gives 5, so the text is
        // 02:05.
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) time),
                TimeUnit.MILLISECONDS.toSeconds((long) time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) time)));
    }

    /**
     * Only PLAYING, PAUSED, PREPARING and STOP change the icon; any other status, such as COMPLETE
     * or RELEASED, leaves the button and spinner as they are. The button is disabled only while
     * preparing.
     */
    private void setIconBackground(PlaybackStatus playbackStatus) {
        if (playbackStatus == PlaybackStatus.PLAYING) {
            playBtn.setEnabled(true);
            playBtn.setImageResource(R.drawable.ic_media_player_pause);
            spinner.setVisibility(View.GONE);
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            playBtn.setEnabled(true);
            playBtn.setImageResource(R.drawable.ic_media_player_play);
            spinner.setVisibility(View.GONE);
        } else if (playbackStatus == PlaybackStatus.PREPARING) {
            playBtn.setEnabled(false);
            playBtn.setImageResource(R.drawable.ic_media_player_load);
            spinner.setVisibility(View.VISIBLE);
        } else if (playbackStatus == PlaybackStatus.STOP) {
            playBtn.setEnabled(true);
            playBtn.setImageResource(R.drawable.ic_media_player_play);
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks happen only when the finger is lifted, not on every progress change, so the
        // service gets one seekTo per drag.
        if (mediaPlayerService == null) {
            return;
        }
        int progress = seekBar.getProgress();
        seekBar.setProgress(progress);
        mediaPlayerService.seekTo(progress);
    }

    @Override
    public void onClick(View v) {
        // The config value plus 2 is the press count that triggers an interstitial: with ADS_RATE
        // 3, the fifth prev/next press posts OnShowIntersAds and resets countNav to 0.
        int pressesPerAd = ServerConfig.getConfigInt(getActivity(),"ADS_RATE") + 2;
        switch (v.getId()) {
            case R.id.prevBtn: {
                prevBtnHandler();
                countNav++;
                if (countNav >= pressesPerAd) {
                    countNav = 0;
                    EventBus.getDefault().post(new OnShowIntersAds(null));
                }
                break;
            }
            case R.id.nextBtn: {
                nextBtnHandler();
                countNav++;
                if (countNav >= pressesPerAd) {
                    countNav = 0;
                    EventBus.getDefault().post(new OnShowIntersAds(null));
                }
                break;
            }

            case R.id.playBtn: {
                // The flip is reset after every play press, so the card turns and its timer
                // restarts from the new side.
                playBtnHandler();
                countPlay++;
                if (countPlay >= pressesPerAd) {
                    countPlay = 0;
                    EventBus.getDefault().post(new OnShowIntersAds(null));
                }
                flipViewAndResetHandler();
                break;
            }

            case R.id.shuffleBtn: {
                toggleShuffle();
                break;
            }

            case R.id.btn_back: {
                if (mListener != null) {
                    mListener.onMediaPlayerBackPressed();
                }
                break;
            }
            // Clicks on the root layout only flip the card and restart its timer.
            case R.id.activity_media_player: {
                flipViewAndResetHandler();
                break;
            }
            case R.id.btn_options: {
                showMenu(v);
                break;
            }
            case R.id.repeatBtn: {
                toggleRepeat();
                break;
            }
        }
    }


    private void toggleRepeat() {
        if (mediaPlayerService == null) {
            return;
        }
        // The flag is written straight onto the service, so the new repeat state lasts as long as
        // that service instance.
        if (mediaPlayerService.isRepeat) {
            repeatBtn.setImageResource(R.drawable.ic_repeat_blur);
            mediaPlayerService.isRepeat = false;
        } else {
            repeatBtn.setImageResource(R.drawable.ic_repeat_white);
            mediaPlayerService.isRepeat = true;
        }
    }

    private void toggleShuffle() {
        if (mediaPlayerService == null) {
            return;
        }
        if (mediaPlayerService.isShuffle) {
            shuffleBtn.setImageResource(R.drawable.ic_shuffle_blur);
            mediaPlayerService.isShuffle = false;
        } else {
            shuffleBtn.setImageResource(R.drawable.ic_shuffle);
            mediaPlayerService.isShuffle = true;
        }
    }

    private void prevBtnHandler() {
        if (mediaPlayerService == null) {
            return;
        }
        mediaPlayerService.skipToPrevious();
    }

    private void nextBtnHandler() {
        if (mediaPlayerService == null) {
            return;
        }
        mediaPlayerService.skipToNext();
    }

    /**
     * The icon is drawn from the status read before the action, and the later change is drawn when
     * an OnPlaybackStatus event reaches setOnPlaybackStatusChange. STOP prepares, PLAYING pauses
     * and PAUSED plays; PREPARING does nothing.
     */
    private void playBtnHandler() {
        if (mediaPlayerService == null) {
            return;
        }
        PlaybackStatus playbackStatus = mediaPlayerService.playbackStatus;
        setIconBackground(playbackStatus);
        if (playbackStatus == PlaybackStatus.STOP) {
            mediaPlayerService.prepareMedia();
        }
        if (playbackStatus == PlaybackStatus.PLAYING) {
            mediaPlayerService.pauseMedia();
        }
        if (playbackStatus == PlaybackStatus.PAUSED) {
            mediaPlayerService.playMedia();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoundService(OnBoundMediaService event) {
        Log.d("OnBoundMediaService","OnBoundMediaService");
        mediaPlayerService = event.service;
        // The service is stored even if the view does not exist yet; onCreateView then draws the
        // play icon from it.
        if(viewCreated) {
            setIconBackground(mediaPlayerService.playbackStatus);
            setSeekBarInformation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnPlaybackStatusChange(OnPlaybackStatus playbackStatus) {
        setIconBackground(playbackStatus.status);
        // Duration is known once playing, so the maximum and end time are refreshed then; during
        // PREPARING the end time shows 00:00.
        if(playbackStatus.status == PlaybackStatus.PLAYING) {
            setSeekBarInformation();
        }
        if(playbackStatus.status == PlaybackStatus.PREPARING) {
            endTimeText.setText(getTimeMediaPlayer(0));
        }
        // On COMPLETE the track details are reloaded from storage, which may point at the next
        // track.
        if(playbackStatus.status == PlaybackStatus.COMPLETE) {
            setTrackInformation();
        }
        // After release both loops stop, and they restart only on the next onStart or panel
        // expansion.
        if(playbackStatus.status == PlaybackStatus.RELEASED) {
            mediaPlayerHandler.removeCallbacksAndMessages(null);
            switchBannerRectHandler.removeCallbacksAndMessages(null);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnNewTrack(OnNewTrack event) {
        setTrackInformation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPanelExpanded(OnPanelExpanded panelExpanded) {
        // On expand, both handlers are cleared before rescheduling, so repeated expands do not
        // stack extra copies of the runnables.
        flipViewAndResetHandler();
        if (avBannerRect != null) {
            avBannerRect.resume();
        }
        if (!isLoadBannerRect) {
            loadBannerAd();
            isLoadBannerRect = true;
        }
        switchBannerRectHandler.removeCallbacksAndMessages(null);
        mediaPlayerHandler.removeCallbacksAndMessages(null);
        setDelaytime();
        mediaPlayerHandler.postDelayed(updateSongTime, 500);
    }

    /**
     * Clearing before setDelaytime keeps a single pending flip, so the cycle restarts from the
     * current side with its full delay.
     */
    private void resetSwitchBannerRectHandler() {
        switchBannerRectHandler.removeCallbacksAndMessages(null);
        setDelaytime();
    }

    /**
     * The timer is reset before the manual flip, and setDelaytime picks its delay from the side
     * showing before that flip.
     */
    private void flipViewAndResetHandler() {
        resetSwitchBannerRectHandler();
        easyFlipView.flipTheView();
    }

    // Refreshes the elapsed time and seek bar every 100 ms
    private Runnable updateSongTime = new Runnable() {
        public void run() {

            // With no service bound, the elapsed time shows 00:00 and the seek bar sits at 0.
            if (mediaPlayerService != null) {
                startTime = mediaPlayerService.getCurrentPosition();
            } else {
                startTime = 0;
            }
            startTimeText.setText(getTimeMediaPlayer(startTime));
            seekBar.setProgress((int) startTime);
            mediaPlayerHandler.postDelayed(this, 100);
        }
    };


    /**
     * Implemented by the host Activity; onMediaPlayerBackPressed is called from the back button.
     */
    public interface OnFragmentInteractionListener {
        void onMediaPlayerBackPressed();
        MediaPlayerService getService();
    }


    /**
     * The menu items are handled by onMenuItemClick on this fragment.
     */
    public void showMenu(View v) {
        if(context == null) return;
        PopupMenu popup = new PopupMenu(context, v);

        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu_player);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        StorageUtil storageUtil = new StorageUtil(getActivity());
        List<Track> list;
        // If no stored track matches the saved id, the share and add actions get this freshly
        // built Track.
        Track currentTrack = new Track();
        int trackId;
        trackId = storageUtil.loadAudioId();
        list = storageUtil.loadAudio();


        for(Track t : list) {
            if(t.id == trackId) {
                currentTrack = t;
                break;
            }
        }

        // Share logs the track id and title through EvenLog before opening the share flow;
        // add_favorite opens AddPlaylistDialog for the current track. Other ids return false so
        // the menu does not treat them as handled.
        switch (item.getItemId()) {
            case R.id.share: {
                EvenLog.shareTrack(currentTrack.id,currentTrack.title);
                Helper.shareAppWithTrack(getActivity(),currentTrack.title);
                return true;
            }
            case R.id.add_favorite:{
                dialog = new AddPlaylistDialog(getActivity(),currentTrack);
                dialog.show();
                return true;
            }
        }
       return false;
    }

    /**
     * Collapsing stops both repeating updates and pauses the banner; onPanelExpanded resumes and
     * reschedules them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnPanelCollapsed(OnPanelCollapsed panelCollapsed) {
        mediaPlayerHandler.removeCallbacksAndMessages(null);
        switchBannerRectHandler.removeCallbacksAndMessages(null);
        if (avBannerRect != null) {
            avBannerRect.pause();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnAddedToPlaylist(OnAddedToPlaylist onAddedToPlaylist) {
        // The dialog is dismissed and the message shown only when this fragment opened one; the
        // field is not cleared afterwards.
        if(dialog != null) {
            dialog.dismiss();
            Helper.showMessage(getActivity(),"Added to playlist");
        }
    }
}
