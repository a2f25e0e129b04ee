/*
 * Shows the tracks matching a query passed in the launching intent, fetched ten at a time from the
 * SoundCloud v2 search service and appended to one list that backs the adapter. Scrolling near the
 * end loads the next page, while isLoading and isLastPage stop overlapping or endless requests and
 * offset moves ahead by ten after each successful page. Tapping a row stores the list and the
 * chosen id in StorageUtil, asks player to prepare it and expands a sliding panel that holds the
 * full player; a mini player shows while the panel is mostly closed. Panel changes are posted on
 * EventBus, and the stored audio id (-1 when none) decides whether the panel is hidden and how
 * much bottom padding the list gets.
 */
package com.studio.popmusic.UI;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.studio.popmusic.Api.SoundCloudV2ApiBuilder;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.adapter.TrackAdapter;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.constant.TrackListType;
import com.studio.popmusic.event.OnNewTrack;
import com.studio.popmusic.event.OnPanelCollapsed;
import com.studio.popmusic.event.OnPanelExpanded;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.fragment.MediaPlayerFragment;
import com.studio.popmusic.fragment.MiniPlayerFragment;
import com.studio.popmusic.model.SCTrack;
import com.studio.popmusic.model.SCTracksResponse;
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

public class SearchResultActivity extends BaseActivity implements
        TrackAdapter.OnItemClickListener,
        MiniPlayerFragment.OnMiniPlayerFragmentInteractionListener,
        MediaPlayerFragment.OnFragmentInteractionListener{
    private SoundCloudV2ApiBuilder.SCv2Service apiService = SoundCloudV2ApiBuilder.getService();
    private RecyclerView recyclerView;
    private TrackAdapter adapter;
    /**
     * Rows are looked up by their position in this list, and the whole list is written to storage
     * on each play, so it must stay in adapter order.
     */
    public List<Track> trackList = new ArrayList<>();
    private LinearLayoutManager layoutManager;

    /**
     * Set once a page yields no playable track; paging then stops for the rest of this activity's
     * life.
     */
    private boolean isLastPage = false;
    /**
     * True from the start of a request until its callback runs, so a scroll cannot start a second
     * page at the same time.
     */
    private boolean isLoading = false;

    /**
     * Server offset of the next page; it grows by 10 per successful response even when fewer
     * tracks were kept.
     */
    private int offset = 0;
    private String searchQuery;

    private ProgressBar loading;

    private StorageUtil storage = new StorageUtil(this);

    private LinearLayout miniPlayerContainer;
    private SlidingUpPanelLayout trackLayout;

    private AdView avBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_result);

        loading = findViewById(R.id.track_list_loading);
        miniPlayerContainer = findViewById(R.id.mini_player_container);

        trackLayout = findViewById(R.id.track_layout);

        avBanner = findViewById(R.id.av_banner);

        // Read before searchSongs, which sends it with every page request.
        searchQuery = getIntent().getStringExtra("QUERY_STRING");

        // The adapter must exist before searchSongs, because the request's callback hands it the
        // results.
        initRecyclerView();
        setUpTrackLayout();
        searchSongs();

        loadBannerAd();

        setTitle("Search for: " + searchQuery);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_background));

        addFragments();

        // Hidden when nothing has been played yet (stored id -1), otherwise collapsed so the mini
        // player shows.
        setVisibleDragView();
    }

    private void loadBannerAd() {
        // The banner is only shown when the IS_ADS value stored by the splash is 1.
        if (ServerConfig.getConfigInt(this, "IS_ADS") == 1) {
            avBanner.setVisibility(View.VISIBLE);
            AdManager.getInstance().loadBanner(avBanner);
        }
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

        if (adapter != null) {
            // This balances onStart, so the adapter gets no events while the screen is not
            // visible.
            adapter.unregisterEventBus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (avBanner != null) {
            avBanner.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (avBanner != null) {
            avBanner.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (avBanner != null) {
            avBanner.destroy();
        }
        // Detaches the listener, which holds references to this activity's views.
        if (trackLayout != null) {
            trackLayout.removePanelSlideListener(panelListener);
        }
    }

    /**
     * Keeps the mini player visible only while the panel is less than half open, and reports a
     * full expand or collapse on EventBus.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Hide the mini player once the panel is more than half open
            if (slideOffset > 0.5) {
                miniPlayerContainer.setVisibility(View.GONE);
            }

            // At exactly 0.5 neither branch runs, so the visibility stays as it was.
            if (slideOffset < 0.5) {
                miniPlayerContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                EventBus.getDefault().post(new OnPanelExpanded());
            }

            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                EventBus.getDefault().post(new OnPanelCollapsed());
            }
        }
    };

    public void setVisibleDragView() {
        // Hidden when no track id is stored, otherwise collapsed so the mini player shows.
        if (storage.loadAudioId() == -1) {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void initRecyclerView(){
        //recyclerView
        recyclerView = findViewById(R.id.track_list);

        //init adapter
        adapter = new TrackAdapter(this, trackList, TrackListType.REMOTE);
        recyclerView.setAdapter(adapter);

        //set layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //on item click
        adapter.setOnItemClickListener(this);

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

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // For example, with 10 items, 6 visible and the first visible at 4, 6 + 4 >= 10
                // loads the next page. Requiring an offset of at least 10 skips paging until a
                // first page has come back, however many of its tracks were kept. Requiring a
                // first position of 0 or more skips the -1 given for an empty list.
                if  (!isLastPage && !isLoading ) {
                    //end of list detection
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0 && offset >= 10) {
                        searchSongs();
                    }
                }
            }
        });
    }

    private void setUpTrackLayout() {
        trackLayout.addPanelSlideListener(panelListener);
    }


    /**
     * Requests ten results at the current offset with the access token saved by the splash, keeps
     * only tracks with at least one transcoding, and appends them to trackList.
     */
    private void searchSongs() {
        // Guards direct calls as well as the scroll listener's own check.
        if (isLoading) {
            return;
        }

        isLoading = true;
        loading.setVisibility(View.VISIBLE);

        apiService.searchTracks(searchQuery, 10, offset, ServerConfig.getConfigString(this, "ACCESS_TOKEN")).enqueue(new Callback<SCTracksResponse>() {
            @Override
            public void onResponse(Call<SCTracksResponse> call, Response<SCTracksResponse> response) {
                if (response.isSuccessful()) {
                    List<SCTrack> responses = response.body().collection;
                    List<Track> tracks = new ArrayList<>();

                    for (int i = 0; i < responses.size(); i++) {
                        SCTrack sctrack = responses.get(i);
                        // Tracks with no media or no transcodings have no URL to stream, so they
                        // are dropped; the first transcoding's URL becomes the stream URL.
                        if (sctrack.media != null && sctrack.media.transcodings.size() > 0) {
                            Track track = new Track();
                            track.artworkUrl = sctrack.artworkUrl;
                            track.favoritingsCount = sctrack.likesCount;
                            track.id = sctrack.id;
                            track.playbackCount = sctrack.playbackCount;
                            track.streamUrlV2 = sctrack.media.transcodings.get(0).url;
                            track.title = sctrack.title;

                            tracks.add(track);
                        }
                    }

                    // An empty result after filtering ends paging, even when the server sent
                    // tracks that were all dropped.
                    if (tracks.size() == 0) {
                        isLastPage = true;
                    }

                    trackList.addAll(tracks);
                    // The whole accumulated list is passed, not just the new page.
                    adapter.setTracks(trackList);

                    // Example: after the first page offset goes from 0 to 10, which also lets
                    // scroll paging start.
                    offset += 10;
                } else {
                    // Offset is left unchanged, so a later scroll asks for the same page again.
                    Helper.showMessage(SearchResultActivity.this, "Internet error");
                }

                loading.setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onFailure(Call<SCTracksResponse> call, Throwable t) {
                // As with an error response, offset stays put and the flag is cleared, so the next
                // scroll retries the same page.
                loading.setVisibility(View.GONE);
                isLoading = false;

                t.printStackTrace();

                Helper.showMessage(SearchResultActivity.this, "Internet error");
            }
        });
    }

    /**
     * The whole current list is stored, not only the chosen track, together with the id to play,
     * before the player is asked to prepare.
     */
    private void playAudio(int audioId) {
        //Store the track list and the selected audio id
        storage.storeTracks(trackList);
        storage.storeAudioId(audioId);

        player.prepareMedia();
    }

    /**
     * Reserves room under the list for the collapsed panel. Example: at density 2.0, 45 dp gives
     * (int)(90 + 0.5) = 90 px. With no stored track the padding is removed.
     */
    @Override
    protected void afterAddFragments() {
        super.afterAddFragments();

        float scale = getResources().getDisplayMetrics().density;

        if (storage.loadAudioId() == -1) {
            recyclerView.setPadding(0, 0, 0, 0);
        } else {
            recyclerView.setPadding(0, 0, 0, (int) (45.0f * scale + 0.5f));
        }
    }

    /**
     * Does nothing until a track id is stored. Otherwise it pads the list by 55 dp, e.g. (int)(165
     * + 0.5) = 165 px at density 3.0, and opens the full player.
     */
    public void expandDragView() {
        if (storage.loadAudioId() == -1) {
            return;
        }

        float scale = getResources().getDisplayMetrics().density;
        int paddingBottom = (int) (scale * 55.0f + 0.5f);

        recyclerView.setPadding(0, 0, 0, paddingBottom);
        trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onPressPlayerControl(View v) {
        // Ignored until the service is bound. Stopped prepares, paused resumes and playing pauses;
        // any other status does nothing.
        if (!serviceBound) return;

        if (player.playbackStatus == PlaybackStatus.STOP) {
            player.prepareMedia();
        } else if (player.playbackStatus == PlaybackStatus.PAUSED) {
            player.resumeMedia();
        } else if (player.playbackStatus == PlaybackStatus.PLAYING) {
            player.pauseMedia();
        }
    }

    @Override
    public void onPressNextControl(View v) {
        if (!serviceBound) return;
        player.skipToNext();
    }

    @Override
    public void onPressPreviousControl(View v) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The shared main menu is reused with its search item hidden; the listeners below return
        // false and do nothing.
        menu.findItem(R.id.menu_search).setVisible(false);

        MenuItem myActionMenuItem = menu.findItem( R.id.menu_search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    @Override
    public void removeTrackFromPlaylistLocal(int trackId, int playlistId) {

    }

    @Override
    public void onPlaylistItemClick(View v, int position) {
        // Position indexes trackList directly. The track is stored and prepared first, then
        // OnNewTrack is posted, then the panel opens.
        playAudio(trackList.get(position).id);
        EventBus.getDefault().post(new OnNewTrack());
        expandDragView();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open or moving panel; in any other state the activity handles
        // back as usual.
        if (trackLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING ||
                trackLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the interstitial only if it has already loaded. The event's callback is handed to
     * AdManager before showing; when no ad is ready the event is dropped and its callback is not
     * set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnShowIntersAds(OnShowIntersAds event) {
        InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();
        if (interstitialAd.isLoaded()) {
            if (event.callback != null) {
                AdManager.getInstance().setCallable(event.callback);
            }
            interstitialAd.show();
        }
    }
}
