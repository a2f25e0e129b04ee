/*
 * Tests the favorite tab's locally stored playlists and the track screen they open. favoriteTab
 * seeds the database and opens the tab, chooseInRowMenu fires an item from a row's popup, and
 * confirm presses the positive button of the latest alert. The tests rely on newest-first playlist
 * order, on confirmation before removal, and on the database reporting zero rows for work on rows
 * already gone.
 */
package com.studio.popmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.UI.TrackActivity;
import com.studio.popmusic.database.DatabaseManager;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.model.Track;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class FavoriteFragmentTest extends AppTestBase {
    /**
     * Id of the Evening playlist, set by favoriteTab and used afterwards to query its tracks.
     */
    private int evening;

    /** Two local playlists, the second made a second later; Evening holds two tracks. */
    private RecyclerView favoriteTab() throws InterruptedException {
        startMain(1);
        DatabaseManager.INSTANCE.addPlaylist(new Playlist(0, "Morning", null));
        // Waits over a second so that Evening's stored time is later than Morning's; the list
        // below expects Evening first.
        Thread.sleep(1100);
        evening = (int) DatabaseManager.INSTANCE.addPlaylist(new Playlist(0, "Evening", null));
        for (String title : new String[] {"Blue", "Red"}) {
            Track track = new Track();
            track.title = title;
            track.playlistId = evening;
            DatabaseManager.INSTANCE.addTrack(track);
        }
        ((ViewPager) host.current.findViewById(R.id.view_pager)).setCurrentItem(3);
        host.run(100);
        return tab(FavoriteFragment.class).findViewById(R.id.my_playlist_list);
    }

    private void chooseInRowMenu(RecyclerView list, int position, int optionId, int menuId) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(optionId).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is passed straight to the menu's listener, so the test never needs the popup on
        // screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuId));
        host.run(16);
    }

    private void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(16);
    }

    @Test
    public void favoriteTabListsRenamesAndRemovesLocalPlaylists() throws InterruptedException {
        RecyclerView list = favoriteTab();
        // Newest playlist first: Evening, made after Morning, heads the list.
        assertEquals(Arrays.asList("Evening", "Morning"), titles(list));

        chooseInRowMenu(list, 1, R.id.playlist_option, R.id.rename_playlist);
        firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Dawn");
        confirm();
        assertEquals(Arrays.asList("Evening", "Dawn"), titles(list));

        chooseInRowMenu(list, 0, R.id.playlist_option, R.id.remove_playlist);
        // Removal waits for the confirm dialog, and until then both rows stay.
        assertEquals(2, list.getAdapter().getItemCount());
        confirm();
        assertEquals(Arrays.asList("Dawn"), titles(list));
        assertEquals("Remove playlist successfully", ShadowToast.getTextOfLatestToast());
        // Removing the playlist also removes its tracks, and renaming it afterwards changes zero
        // rows.
        assertEquals(0, DatabaseManager.INSTANCE.getTracks(Integer.toString(evening)).size());
        assertEquals(0, DatabaseManager.INSTANCE.renamePlaylist(evening, "Gone"));
        assertNull(DatabaseManager.INSTANCE.getPlaylist(Integer.toString(evening)));
    }

    @Test
    public void aLocalPlaylistListsItsTracksAndRemovesOne() throws InterruptedException {
        tap(favoriteTab(), 0);
        assertTrue(host.current instanceof TrackActivity);
        host.run(100);
        assertEquals("Evening", host.current.getTitle().toString());
        // Tracks are listed in reverse insertion order, so Red, added after Blue, comes first.
        assertEquals(Arrays.asList("Red", "Blue"), titles(list(R.id.track_list)));
        // The first track the database returns for Evening is taken as Red, the row removed below.
        int red = DatabaseManager.INSTANCE.getTracks(Integer.toString(evening)).get(0).id;

        // Inside a local playlist, the row menu offers removal from that playlist.
        chooseInRowMenu(list(R.id.track_list), 0, R.id.track_option, R.id.remove_playlist_option);
        assertEquals(Arrays.asList("Blue"), titles(list(R.id.track_list)));
        assertEquals("Removed successfully", ShadowToast.getTextOfLatestToast());
        assertNull(DatabaseManager.INSTANCE.getTrack(Integer.toString(red), Integer.toString(evening)));
        // A second removal of the same track changes no rows.
        assertEquals(0, DatabaseManager.INSTANCE.removeTrack(red, evening));
        assertEquals(1, DatabaseManager.INSTANCE.getTracks(Integer.toString(evening)).size());
    }
}
