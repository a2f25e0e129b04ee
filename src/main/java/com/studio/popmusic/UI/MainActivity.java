/*
 * Main screen built on BaseActivity. onCreate sets the layout and the pager. It shows and loads
 * the banner only when the stored IS_ADS config is 1, then adds the player fragments and picks the
 * panel state from the track id kept by StorageUtil. The sliding panel ties the parts together:
 * its listener switches the mini player's visibility by slide offset and posts OnPanelExpanded or
 * OnPanelCollapsed, back collapses the panel before leaving the screen, and a tap on the mini
 * player expands it. Submitting a search opens SearchResultActivity with the query under
 * QUERY_STRING.
 */
package com.studio.popmusic.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.adapter.ViewPagerAdapter;
import com.studio.popmusic.event.OnPanelCollapsed;
import com.studio.popmusic.event.OnPanelExpanded;
import com.studio.popmusic.fragment.MediaPlayerFragment;
import com.studio.popmusic.fragment.MiniPlayerFragment;
import com.studio.popmusic.util.AdManager;
import com.studio.popmusic.util.StorageUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * The main screen: the Best, Featured, Genres and Favorite tabs, the search action, and the player
 * in a sliding panel.
 */
public class MainActivity extends BaseActivity implements
        MiniPlayerFragment.OnMiniPlayerFragmentInteractionListener,
        MediaPlayerFragment.OnFragmentInteractionListener {
    private LinearLayout miniPlayerContainer;
    private SlidingUpPanelLayout trackLayout;
    private AdView avBanner;
    /**
     * Built while this activity has no base context yet; it is first read from onCreate onward.
     */
    private StorageUtil storage = new StorageUtil(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        miniPlayerContainer = findViewById(R.id.mini_player_container);
        trackLayout = findViewById(R.id.track_layout);
        avBanner = findViewById(R.id.av_banner);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), 4));

        trackLayout.addPanelSlideListener(panelListener);
        // IS_ADS reads 0 when it was never stored, so the banner is neither made visible nor
        // loaded unless the config set it to 1.
        if (ServerConfig.getConfigInt(this, "IS_ADS") == 1) {
            avBanner.setVisibility(View.VISIBLE);
            AdManager.getInstance().loadBanner(avBanner);
        }
        // Needs the containers from the layout set above, so it must come after setContentView.
        addFragments();
        // Example: on a fresh install no id is stored, loadAudioId gives -1 and the panel starts
        // hidden.
        setVisibleDragView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner follows the activity's pause and resume, as AdView expects.
        avBanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        avBanner.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        avBanner.destroy();
        // Matches addPanelSlideListener in onCreate.
        trackLayout.removePanelSlideListener(panelListener);
    }

    /**
     * The panel is hidden while no track is stored, otherwise collapsed.
     */
    public void setVisibleDragView() {
        if (storage.loadAudioId() == -1) {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    public void expandDragView() {
        // Unlike onPressMiniPlayerFragment, this does not expand the panel while no track is
        // stored.
        if (storage.loadAudioId() == -1) return;
        trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onPressMiniPlayerFragment() {
        trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onMediaPlayerBackPressed() {
        // Goes through this class's onBackPressed, so the full player's back control collapses the
        // panel instead of leaving the screen.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // An open or moving panel is collapsed first.
        if (trackLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING ||
                trackLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            trackLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            // From a collapsed or hidden panel, back falls to the default handling.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, SearchResultActivity.class);
                intent.putExtra("QUERY_STRING", query);
                startActivity(intent);
                // Returning true tells SearchView that the submit was handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts nothing; only a submit opens the results.
                return false;
            }
        });
        return true;
    }

    private SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // The mini player hides once the panel is more than half open.
            if (slideOffset > 0.5) {
                miniPlayerContainer.setVisibility(View.GONE);
            }
            // At exactly 0.5 neither branch runs and the visibility stays as it was; for example
            // 0.7 hides the mini player and 0.3 shows it.
            if (slideOffset < 0.5) {
                miniPlayerContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // Only EXPANDED and COLLAPSED post events; moves into any other state post nothing.
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                EventBus.getDefault().post(new OnPanelExpanded());
            }
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                EventBus.getDefault().post(new OnPanelCollapsed());
            }
        }
    };
}
