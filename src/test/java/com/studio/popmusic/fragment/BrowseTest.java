/*
 * Covers browsing on the main screen and inside a playlist. The best tab pages through BEST by
 * offset: an empty page ends paging, while a failed one is retried at the same offset. The
 * playlist answer is split between the featured and genres tabs by its is_featured flag. Opening a
 * playlist pages its own tracks and logs each choice under EvenLog.
 */
package com.studio.popmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.UI.TrackActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {
    private static final String BEST = "/api/apps/1/best";
    /**
     * Flags 1, 0 and 2 with a padded name: featured keeps One and Two, and genres keeps Zero and
     * Two. Flag 2 thus lands in both tabs, and the name is shown trimmed.
     */
    private static final String PLAYLISTS = "{\"playlists\":[{\"id\":7,\"name\":\"One\",\"is_featured\":1},"
            + "{\"id\":8,\"name\":\" Zero \",\"is_featured\":0},{\"id\":9,\"name\":\"Two\",\"is_featured\":2}]}";

    /**
     * Jumps to the top first so the move to the last row is a real scroll, even when the list
     * already sits at its end.
     */
    private void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(0);
        host.run(16);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(16);
    }

    @Test
    public void bestTabLoadsTheNextPageAtTheEndOfTheList() {
        startMain(10);
        assertEquals(Arrays.asList("Track 1", "Track 2"), titles(list(R.id.track_list)).subList(0, 2));
        answer(BEST, 200, "{\"tracks\":" + tracks(11, 10) + "}");
        scrollToEnd(list(R.id.track_list));
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == 20);

        // Both pages ask for ten, and the second starts at offset 10, right after the first page.
        assertEquals(Arrays.asList("0", "10"), asked(BEST, "offset"));
        assertEquals(Arrays.asList("10", "10"), asked(BEST, "limit"));
        assertEquals(TOKEN, asked(BEST, "access_token").get(1));
    }

    @Test
    public void anEmptyPageEndsPagingAndAFailedOneKeepsTheOffset() {
        startMain(10);
        answer(BEST, 500, "");
        scrollToEnd(list(R.id.track_list));
        host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Server error. Please comeback later", ShadowToast.getTextOfLatestToast());

        // The failed request used offset 10, and the next one uses 10 again. This empty page then
        // stops further requests, so a third scroll adds none.
        answer(BEST, 200, "{\"tracks\":[]}");
        scrollToEnd(list(R.id.track_list));
        host.until(() -> asked(BEST, "offset").size() == 3);
        host.run(100);
        scrollToEnd(list(R.id.track_list));
        host.run(100);

        assertEquals(Arrays.asList("0", "10", "10"), asked(BEST, "offset"));
    }

    @Test
    public void featuredAndGenresTabsSplitThePlaylistsByFlag() {
        answer("/api/apps/1", 200, PLAYLISTS);
        startMain(1);
        RecyclerView featured = tab(FeaturedFragment.class).findViewById(R.id.playlist_grid);
        host.until(() -> featured.getAdapter().getItemCount() == 2);
        ((ViewPager) host.current.findViewById(R.id.view_pager)).setCurrentItem(2);
        host.run(100);
        RecyclerView genres = tab(GenresFragment.class).findViewById(R.id.playlist_grid);
        host.until(() -> genres.getAdapter().getItemCount() == 2);
        host.run(100);

        assertEquals(2, ((GridLayoutManager) featured.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("One", "Two"), titles(featured));
        assertEquals(Arrays.asList("Zero", "Two"), titles(genres));
        assertEquals(TOKEN, asked("/api/apps/1", "access_token").get(0));
    }

    @Test
    public void aPlaylistOpensItsTracksPagedAndLogsTheChoices() {
        answer("/api/apps/1", 200, PLAYLISTS);
        answer("/api/playlists/9", 200, "{\"tracks\":" + tracks(31, 10) + "}");
        startMain(1);
        RecyclerView featured = tab(FeaturedFragment.class).findViewById(R.id.playlist_grid);
        host.until(() -> featured.getAdapter().getItemCount() == 2);
        host.run(100);
        // Position 1 of the featured grid is Two, id 9, which opens a TrackActivity titled with
        // the playlist name.
        tap(featured, 1);
        assertTrue(host.current instanceof TrackActivity);
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == 10);
        host.run(100);
        assertEquals("Two", host.current.getTitle().toString());
        answer("/api/playlists/9", 200, "{\"tracks\":" + tracks(41, 3) + "}");
        scrollToEnd(list(R.id.track_list));
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == 13);
        // Tapping a track row shows the player layout and adds the chooseTrack log line.
        tap(R.id.track_list, 0);

        assertEquals(Arrays.asList("0", "10"), asked("/api/playlists/9", "offset"));
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.track_layout).getVisibility());
        assertEquals(Arrays.asList("choosePlaylist id=9 name=Two", "chooseTrack id=31 name=Track 31"), logs());
    }

    /**
     * Collects the EvenLog messages in the order they were logged.
     */
    private static List<String> logs() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EvenLog")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
