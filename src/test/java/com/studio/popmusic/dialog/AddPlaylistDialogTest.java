/*
 * Walks the whole add-to-playlist flow from a track row's popup menu. It picks the add option,
 * creates a playlist named in the dialog and taps that new playlist. It then checks the database,
 * the dialog, the toast and the event log.
 */
package com.studio.popmusic.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.AppTestBase;
import com.studio.popmusic.R;
import com.studio.popmusic.database.DatabaseManager;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.model.Track;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class AddPlaylistDialogTest extends AppTestBase {
    @Test
    public void theRowMenuCreatesAPlaylistAndAddsTheTrackToIt() {
        startMain(2);
        list(R.id.track_list).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.track_option).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // For a track in the main screen list, the remove-from-playlist option is hidden.
        assertFalse(menu.getMenu().findItem(R.id.remove_playlist_option).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.add_playlist_option));
        host.run(16);

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.add_playlist_text).performClick();
        ((EditText) dialog.findViewById(R.id.add_playlist_input)).setText("Road trip");
        dialog.findViewById(R.id.save_playlist_input).performClick();
        host.run(100);
        RecyclerView playlists = dialog.findViewById(R.id.my_playlist_list);
        // The new playlist is expected at position 0, so tapping it adds the track chosen in row
        // 1.
        tap(playlists, 0);

        List<Playlist> stored = DatabaseManager.INSTANCE.getPlaylists();
        assertEquals("Road trip", stored.get(0).name);
        List<Track> tracks = DatabaseManager.INSTANCE.getTracks(Integer.toString(stored.get(0).id));
        assertEquals("Track 2", tracks.get(0).title);
        // The stored stream URL must equal the media URL built for track 2, taken from its
        // transcoding.
        assertEquals(url("/v2/media/2"), tracks.get(0).streamUrlV2);
        assertFalse(dialog.isShowing());
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
        // Adding a track logs one EvenLog line naming its id and title.
        assertEquals("favoriteTrack id=2 name=Track 2", ShadowLog.getLogsForTag("EvenLog").get(0).msg);
    }
}
