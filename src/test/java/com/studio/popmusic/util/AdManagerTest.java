/*
 * Checks the ad flow on the main screen: with IS_ADS on, the banner shows, and with ADS_RATE 2 the
 * first tap on a featured playlist posts no OnShowIntersAds event, while the second posts one that
 * carries a callback. The test subscribes itself on EventBus to collect those events, and records
 * through AppHost.onScreen each activity that comes on screen.
 */
package com.studio.popmusic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.UI.TrackActivity;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.fragment.FeaturedFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

public class AdManagerTest extends AppTestBase {
    private final List<OnShowIntersAds> adEvents = new ArrayList<>();

    @Subscribe
    public void onShowIntersAds(OnShowIntersAds event) {
        adEvents.add(event);
    }

    @Test
    public void theBannerShowsAndEveryAdsRateThTapOpensThePlaylistBehindTheInterstitial() {
        ServerConfig.putConfigInt(host.app, "IS_ADS", 1);
        // The app fetches apps/1 (Instance.appId); this answer gives it one featured playlist,
        // with id 5.
        answer("/api/apps/1", 200, "{\"playlists\":[{\"id\":5,\"name\":\"Hits\",\"is_featured\":1}]}");
        startMain(1);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.av_banner).getVisibility());
        ServerConfig.putConfigInt(host.app, "ADS_RATE", 2);
        RecyclerView featured = tab(FeaturedFragment.class).findViewById(R.id.playlist_grid);
        host.until(() -> featured.getChildCount() == 1);
        // Registered only now, so only events from the taps below are collected.
        EventBus.getDefault().register(this);
        List<Activity> opened = new ArrayList<>();
        host.onScreen = opened::add;

        featured.getChildAt(0).performClick();
        assertTrue(adEvents.isEmpty());
        featured.getChildAt(0).performClick();
        assertNotNull(adEvents.get(0).callback);
        host.run(100);

        // The second activity to come on screen after the listener is set is the playlist screen
        // for id 5.
        assertEquals(2, opened.size());
        assertEquals(5, opened.get(1).getIntent().getIntExtra("PLAYLIST_ID", 0));
        assertTrue(opened.get(1) instanceof TrackActivity);
    }
}
