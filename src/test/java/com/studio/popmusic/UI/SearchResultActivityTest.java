/*
 * Drives the track search screen against stubbed answers for SEARCH. One test submits a query from
 * the main screen's toolbar, and two launch the search screen directly with a QUERY_STRING extra.
 * results builds each page, and its noMedia ids let the tests check that unplayable tracks are
 * dropped and how that affects paging. asked then shows which offsets the screen requested.
 */
package com.studio.popmusic.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SearchResultActivityTest extends AppTestBase {
    private static final String SEARCH = "/v2/search/tracks";

    /** Search results from first on; the ids in noMedia come without media, or with no transcoding. */
    private static String results(int first, int count, Integer... noMedia) {
        List<String> items = new ArrayList<>();
        for (int id = first; id < first + count; id++) {
            String media = "{\"transcodings\":[{\"url\":\"" + url("/v2/media/" + id) + "\"}]}";
            if (Arrays.asList(noMedia).contains(id)) {
                // Even ids get a null media and odd ids an empty transcodings list, so results(1,
                // 12, 3, 6) covers both shapes: 3 gets the empty list and 6 gets null, leaving ten
                // playable tracks.
                media = id % 2 == 0 ? "null" : "{\"transcodings\":[]}";
            }
            items.add("{\"id\":" + id + ",\"title\":\"Love " + id + "\",\"likes_count\":2,\"media\":" + media + "}");
        }
        return "{\"collection\":[" + String.join(",", items) + "]}";
    }

    @Test
    public void searchFromTheMainScreenListsMatchingTracks() {
        answer(SEARCH, 200, results(1, 10));
        startMain(1);
        Toolbar bar = host.current.findViewById(R.id.action_bar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("love", true);
        host.run(16);
        assertTrue(host.current instanceof SearchResultActivity);
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == 10);
        host.run(100);

        assertEquals("Search for: love", host.current.getTitle().toString());
        assertEquals("Love 1", titles(list(R.id.track_list)).get(0));
        assertEquals(Arrays.asList("love"), asked(SEARCH, "q"));
        assertEquals(TOKEN, asked(SEARCH, "access_token").get(0));
    }

    @Test
    public void tracksWithoutMediaAreLeftOutAndAPageOfThemEndsPaging() {
        // Twelve results with 3 and 6 dropped leave exactly ten rows. The second page holds only
        // 13 and 14, both dropped, so it adds nothing.
        answer(SEARCH, 200, results(1, 12, 3, 6));
        host.launch(SearchResultActivity.class, new Intent().putExtra("QUERY_STRING", "love"));
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == 10);
        answer(SEARCH, 200, results(13, 2, 13, 14));
        list(R.id.track_list).scrollToPosition(9);
        host.until(() -> asked(SEARCH, "offset").size() == 2);
        host.run(100);
        // Leaving and returning to the last row gives the list a second chance to ask for more.
        // The offset assertion below proves that no third request followed the empty page.
        list(R.id.track_list).scrollToPosition(0);
        host.run(16);
        list(R.id.track_list).scrollToPosition(9);
        host.run(100);
        list(R.id.track_list).scrollToPosition(0);
        host.run(16);

        assertEquals(Arrays.asList("0", "10"), asked(SEARCH, "offset"));
        assertEquals(10, list(R.id.track_list).getAdapter().getItemCount());
        assertEquals(Arrays.asList("Love 1", "Love 2", "Love 4", "Love 5", "Love 7"),
                titles(list(R.id.track_list)).subList(0, 5));
    }

    @Test
    public void aFirstPageShortenedByTracksWithoutMediaStillPages() {
        answer(SEARCH, 200, results(1, 10, 3, 6));
        host.launch(SearchResultActivity.class, new Intent().putExtra("QUERY_STRING", "love"));
        // Ten results with two dropped give eight rows, fewer than a page, yet the next request
        // still goes out. Its offset is 10, the raw page size, not the eight kept rows.
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == 8);
        answer(SEARCH, 200, results(11, 10));
        list(R.id.track_list).scrollToPosition(7);
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == 18);

        assertEquals(Arrays.asList("0", "10"), asked(SEARCH, "offset"));
    }
}
