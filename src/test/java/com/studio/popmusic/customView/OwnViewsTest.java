/*
 * Opens the main screen with one featured playlist and checks two custom view effects. The grid
 * thumbnail must be a SquareItem laid out wider than 100 pixels with an equal height. The player
 * title must use a typeface other than the one a plain TextView gets.
 */
package com.studio.popmusic.customView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.fragment.FeaturedFragment;

import org.junit.Test;

public class OwnViewsTest extends AppTestBase {
    @Test
    public void thumbnailsAreSquareAndTitlesTakeTheAssetFont() {
        answer("/api/apps/1", 200, "{\"playlists\":[{\"id\":5,\"name\":\"Hits\",\"is_featured\":1}]}");
        startMain(1);
        RecyclerView featured = tab(FeaturedFragment.class).findViewById(R.id.playlist_grid);
        host.until(() -> featured.getChildCount() == 1);
        host.run(100);

        View thumbnail = featured.getChildAt(0).findViewById(R.id.playlist_grid_thumbnail);
        assertTrue(thumbnail instanceof SquareItem);
        assertTrue(thumbnail.getWidth() > 100);
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
        Typeface font = ((TextView) host.current.findViewById(R.id.mediaPlayerTitle)).getTypeface();
        assertNotNull(font);
        // Comparing against a fresh TextView's typeface shows the title's font was replaced and
        // not left at the default.
        assertNotEquals(new TextView(host.current).getTypeface(), font);
    }
}
