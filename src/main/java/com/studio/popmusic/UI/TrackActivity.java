/*
 * Shows the tracks of one playlist and hands a chosen track to the playback service that
 * BaseActivity provides as player and serviceBound. The intent's PLAYLIST_ID and TRACK_LIST_TYPE
 * choose the source. LOCAL lists are read from DatabaseManager in one call, and any other type is
 * fetched from the API ten tracks at a time, appending to trackList as the list is scrolled to its
 * end. A sliding-up panel holds the player fragments, and its expand and collapse changes are
 * posted on EventBus. Tapping a track writes the list and the track id to StorageUtil before the
 * service is asked to prepare it.
 */
package com.studio.popmusic.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.studio.popmusic.Api.ApiBuilder;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.adapter.TrackAdapter;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.constant.TrackListType;
import com.studio.popmusic.database.DatabaseManager;
import com.studio.popmusic.event.OnNewTrack;
import com.studio.popmusic.event.OnPanelCollapsed;
import com.studio.popmusic.event.OnPanelExpanded;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.fragment.MediaPlayerFragment;
import com.studio.popmusic.fragment.MiniPlayerFragment;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.service.MediaPlayerService;
import com.studio.popmusic.util.AdManager;
import com.studio.popmusic.util.Helper;
import com.studio.popmusic.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for the mini player, the full player fragment and the adapter's row clicks,
 * so all player controls route through here to the bound service.
 */
public class TrackActivity extends BaseActivity implements MiniPlayerFragment.OnMiniPlayerFragmentInteractionListener,
        TrackAdapter.OnItemClickListener, MediaPlayerFragment.OnFragmentInteractionListener {

    private LinearLayout miniPlayerContainer;
    private SlidingUpPanelLayout trackLayout;
    private AdView avBanner;
    /**
     * Defaults to 0 when the extra is absent; used as a string key for the database and as a
     * number for the API.
     */
    private int playlistId;
    private RecyclerView recyclerView;
    private TrackAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Given to the adapter at construction. The LOCAL path and track removal replace it with a
     * fresh list, while the remote path appends each page to it.
     */
    private List<Track> trackList = new ArrayList<>();
    private ApiBuilder.Service apiService = ApiBuilder.getService();
    private TextView noTracklist;
    private TrackListType trackListType = TrackListType.LOCAL;
    /**
     * Set once a page comes back empty, which stops scrolling from asking for more.
     */
    private boolean isLastPage = false;
    /**
     * Blocks a second request while one is in flight, since both scrolling and setup call
     * getPlaylist.
     */
    private boolean isLoading = false;
    private int offset = 0;
    /**
     * An audio id of -1 from this storage means no track has been chosen, and that value decides
     * panel state and list padding.
     */
    private StorageUtil storage = new StorageUtil(this);
    private ProgressBar loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        loading = findViewById(R.id.track_list_loading);
        noTracklist = findViewById(R.id.no_track_text);
        miniPlayerContainer = findViewById(R.id.mini_player_container);
        trackLayout = findViewById(R.id.track_layout);
        avBanner = findViewById(R.id.av_banner);
        Intent intent = getIntent();
        playlistId = intent.getIntExtra("PLAYLIST_ID", 0);
        // Both extras must be read before initRecyclerView, because the adapter takes the list
        // type and the playlist id when it is built.
        trackListType = (TrackListType) intent.getSerializableExtra("TRACK_LIST_TYPE");
        initRecyclerView();
        setUpTrackLayout();
        setUpTrackListType();
        loadBannerAd();
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.gradient_background));
        addFragments();
        setVisibleDragView();
    }

    private void loadBannerAd() {
        // The banner is made visible and loaded only when the server config value IS_ADS is 1.
        if (ServerConfig.getConfigInt(TrackActivity.this, "IS_ADS") == 1) {
            avBanner.setVisibility(View.VISIBLE);
            AdManager.getInstance().loadBanner(avBanner);
        }
    }

    private void setUpTrackListType() {
        String playlistName;
        if (trackListType == TrackListType.LOCAL) {
            // Local playlists come whole from the database, so the scroll listener never pages
            // them.
            trackList = DatabaseManager.INSTANCE.getTracks(Integer.toString(playlistId));
            playlistName = DatabaseManager.INSTANCE.getPlaylist(Integer.toString(playlistId))
                    .name;
            adapter.setTracks(trackList);
            if (trackList.size() == 0) {
                noTracklist.setVisibility(View.VISIBLE);
            } else {
                noTracklist.setVisibility(View.GONE);
            }
        } else {
            // For remote lists the title comes from the intent and is set before the first page
            // arrives.
            playlistName = getIntent().getStringExtra("PLAYLIST_NAME");
            getPlaylist();
        }
        setTitle(playlistName);
    }

    private void setUpTrackLayout() {
        trackLayout.addPanelSlideListener(panelListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter registers itself when built; after a stop it is registered again here.
        if (adapter != null && !EventBus.getDefault().isRegistered(adapter)) {
            EventBus.getDefault().register(adapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) adapter.unregisterEventBus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (avBanner != null) avBanner.pause();
        // Passing 0 for both animations removes the transition when the activity is left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (avBanner != null) avBanner.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (avBanner != null) {
            avBanner.destroy();
            avBanner = null;
        }
        if (trackLayout != null) {
            // Detaches the same listener instance that setUpTrackLayout added.
            trackLayout.removePanelSlideListener(panelListener);
        }
    }

    public void setVisibleDragView() {
        // With no stored track the panel is hidden, so no mini player shows. Otherwise it starts
        // collapsed.
        if (storage.loadAudioId() == -1){
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.track_list);
        adapter = new TrackAdapter(this, trackList, trackListType);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(this);
        adapter.setCurrentPlaylistId(playlistId);
        setUpOnScroll();
    }

    private void setUpOnScroll() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Local lists are already complete.
                if (trackListType == TrackListType.LOCAL) {
                    return;
                }
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (!isLastPage && !isLoading) {
                    // For example, with 10 items loaded, a first visible position of 4 and 6 rows
                    // on screen, 4 + 6 = 10 >= 10 and the next page is requested. The >= 0 check
                    // skips the no-position result of an empty list, and the >= 10 check means a
                    // first page shorter than ten never triggers paging.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= 10) {
                        getPlaylist();
                    }
                }
            }
        });
    }

    private void getPlaylist() {
        if (isLoading) return;
        isLoading = true;
        loading.setVisibility(View.VISIBLE);
        // Requests ten tracks starting at offset, sending the access token from ServerConfig.
        apiService.getPlaylist(playlistId, 10, offset, ServerConfig.getConfigString(this, "ACCESS_TOKEN"))
                .enqueue(new Callback<Playlist>() {
                    @Override
                    public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                        if (response.isSuccessful()) {
                            Playlist playlist = response.body();
                            // An empty page marks the end, but its (empty) tracks are still
                            // appended and offset still moves on.
                            if (playlist.tracks.size() == 0) {
                                isLastPage = true;
                            }
                            trackList.addAll(playlist.tracks);
                            adapter.setTracks(trackList);
                            offset += 10;
                        } else {
                            Helper.showMessage(TrackActivity.this, "Internet error");
                        }
                        // Both success and error clear the spinner and the guard so a later scroll
                        // can try again.
                        loading.setVisibility(View.GONE);
                        isLoading = false;
                    }

                    @Override
                    public void onFailure(Call<Playlist> call, Throwable t) {
                        loading.setVisibility(View.GONE);
                        isLoading = false;
                        Helper.showMessage(TrackActivity.this, "Internet error");
                    }
                });
    }

    private void playAudio(int trackId) {
        // The list and the chosen id are stored before prepareMedia is called. Once stored, the id
        // stops loadAudioId from returning -1, which the panel and padding checks rely on.
        storage.storeTracks(trackList);
        storage.storeAudioId(trackId);
        player.prepareMedia();
    }

    @Override
    protected void afterAddFragments() {
        super.afterAddFragments();
        // The + 0.5f rounds to the nearest pixel. At density 2.0, 45 dp gives 90.5, cast to 90 px,
        // so the last row is not hidden under the mini player.
        float scale = getResources().getDisplayMetrics().density;
        if (storage.loadAudioId() == -1) {
            recyclerView.setPadding(0, 0, 0, 0);
        } else {
            int miniplayerHeight = 45; // dp
            int pixels = (int) (miniplayerHeight * scale + 0.5f);
            recyclerView.setPadding(0, 0, 0, pixels);
        }
    }

    public void expandDragView() {
        if (storage.loadAudioId() == -1) return;
        float scale = getResources().getDisplayMetrics().density;
        // Uses 55 dp rather than the 45 dp in afterAddFragments. At density 3.0 this is 165.5,
        // giving 165 px.
        int miniplayerHeight = 55; // dp
        int pixels = (int) (miniplayerHeight * scale + 0.5f);
        recyclerView.setPadding(0, 0, 0, pixels);
        trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onPressPlayerControl(View view) {
        // Controls do nothing until the activity is bound to the service.
        if (!serviceBound) return;
        // STOP starts the stored track again, PAUSED resumes and PLAYING pauses. Any other status
        // leaves playback as it is.
        if (player.playbackStatus == PlaybackStatus.STOP) {
            player.prepareMedia();
        } else if (player.playbackStatus == PlaybackStatus.PAUSED) {
            player.resumeMedia();
        } else if (player.playbackStatus == PlaybackStatus.PLAYING) {
            player.pauseMedia();
        }
    }

    @Override
    public void onPressNextControl(View view) {
        if (!serviceBound) return;
        player.skipToNext();
    }

    @Override
    public void onPressPreviousControl(View view) {
        if (!serviceBound) return;
        player.skipToPrevious();
    }

    @Override
    public void onPressMiniPlayerFragment() {
        trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public MediaPlayerService getService() {
        return player;
    }

    @Override
    public void onMediaPlayerBackPressed() {
        onBackPressed();
    }

    @Override
    public void onPlaylistItemClick(View view, int position) {
        // The position indexes trackList, which the adapter was given. OnNewTrack is posted only
        // after storage holds the new id.
        playAudio(trackList.get(position).id);
        EventBus.getDefault().post(new OnNewTrack());
        expandDragView();
    }

    @Override
    public void removeTrackFromPlaylistLocal(int trackId, int playlistId) {
        DatabaseManager.INSTANCE.removeTrack(trackId, playlistId);
        // Reloads the list from the database after the delete rather than editing it in place. The
        // playlistId here is the parameter, which shadows the field.
        trackList = DatabaseManager.INSTANCE.getTracks(Integer.toString(playlistId));
        adapter.setTracks(trackList);
        Helper.showMessage(this,"Removed successfully");
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or dragging panel, and only leaves the screen when the
        // panel is already collapsed or hidden.
        if (trackLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING ||
                trackLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    private SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // At exactly 0.5 neither branch runs, so the mini player keeps its current visibility.
            if (slideOffset > 0.5) {
                miniPlayerContainer.setVisibility(View.GONE);
            }
            if (slideOffset < 0.5) {
                miniPlayerContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // Only EXPANDED and COLLAPSED are announced. Other states such as HIDDEN or DRAGGING
            // post nothing.
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                EventBus.getDefault().post(new OnPanelExpanded());
            }
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                EventBus.getDefault().post(new OnPanelCollapsed());
            }
        }
    };

    /**
     * Runs on the main thread and shows the interstitial only if it has loaded. Any callback in
     * the event is handed to AdManager before show, so it is in place when the ad acts on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnShowIntersAds(OnShowIntersAds intersAds) {
        InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();
        if (interstitialAd.isLoaded()) {
            if(intersAds.callback != null) {
                AdManager.getInstance().setCallable(intersAds.callback);
            }
            interstitialAd.show();
        }
    }
}
