/*
 * Shows the user's own playlists in a RecyclerView, one row per Playlist with its name, and turns
 * row gestures into calls on an OnItemClickListener supplied by the host. A row tap first goes
 * through a click counter shared by every instance of this adapter. Depending on that counter, the
 * open either calls the listener directly or is handed to an interstitial-ad event. The per-row
 * option icon opens a popup whose rename and remove choices also end at the listener, rename after
 * a text dialog. setOnItemClickListener must be called before any row or menu item is tapped,
 * because every path dereferences the listener.
 */
package com.studio.popmusic.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.model.Playlist;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

public class MyPlaylistAdapter extends RecyclerView.Adapter<MyPlaylistAdapter.ViewHolder> {
    /**
     * The list is held by reference, not copied, so changes the caller makes to it appear only
     * after updateList or another notify call.
     */
    private List<Playlist> list = Collections.emptyList();
    private OnItemClickListener itemClickListener;
    private Context context;
    /**
     * Read only when a ViewHolder is constructed, so setHideOption affects rows created
     * afterwards, not ones already on screen or recycled. The default hides the option icon.
     */
    private boolean isHideOption = true;
    /**
     * Static, so taps are counted across all MyPlaylistAdapter instances and survive the adapter
     * being recreated. It is reset to 0 each time an ad event is posted.
     */
    private static int count;

    public MyPlaylistAdapter(Context context, List<Playlist> list) {
        this.list = list;

        this.context = context;
    }

    /**
     * Swaps in the new list and rebinds every row with no diffing, so all visible rows are
     * redrawn.
     */
    public void updateList(List<Playlist> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_playlist_item, parent, false);
        // Return a new holder instance
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setHideOption(boolean hideOption) {
        this.isHideOption = hideOption;
    }

    /**
     * Builds a fresh popup anchored to the tapped option icon each time. The playlist id is
     * captured in bind, so the menu acts on the row it was opened from.
     */
    private void playlistOptionClickHandler(View view, int playlistId) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_menu_playlist, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                optionItemClickHandle(view, item, playlistId);
                // Returning true marks the menu click as consumed, whichever branch
                // optionItemClickHandle took.
                return true;
            }
        });
        popupMenu.show();
    }

    private void optionItemClickHandle(View view, MenuItem item, int playlistId) {
        switch (item.getItemId()) {
            case R.id.rename_playlist:
                renamePlaylist(playlistId);
                break;
            case R.id.remove_playlist:
                removePlaylist(playlistId);
                break;
            // Reached only if the menu resource holds items other than the two handled here.
            default:
                Toast.makeText(context, "No option selected", Toast.LENGTH_SHORT).show();
        }
    }

    private void renamePlaylist(int playlistId) {
        final EditText playlistNameEditText = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("Change playlist name")
                .setView(playlistNameEditText)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is passed exactly as typed, with no trimming or empty check, so
                        // an empty name still reaches the listener.
                        String newPlaylistName = String.valueOf(playlistNameEditText.getText());
                        itemClickListener.renamePlaylist(playlistId, newPlaylistName);
                    }
                })

                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void removePlaylist(int playlistId) {
        itemClickListener.removeMyPlaylist(playlistId);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void renamePlaylist(int playlistId, String name);

        void removeMyPlaylist(int playlistId);

        void onItemClick(View view, int playlistId);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView playlistName;
        private ImageView playlistThumbnail;
        private ImageView playlistOption;

        ViewHolder(View view) {
            super(view);
            playlistName = view.findViewById(R.id.playlist_name);
            playlistThumbnail = view.findViewById(R.id.playlist_thumbnail);
            playlistOption = view.findViewById(R.id.playlist_option);

            // This only hides the icon; nothing sets it visible again, so a holder built while
            // hiding keeps the icon gone for its whole life.
            if (isHideOption) {
                playlistOption.setVisibility(View.GONE);
            }
        }

        private void bind(Playlist playlist) {
            playlistName.setText(playlist.name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example with ADS_RATE 3: taps one and two open the playlist at once, and tap
                    // three resets count to 0 and posts the ad event instead. A rate of 0 or below
                    // makes every tap post the event.
                    count++;
                    int adsRate = ServerConfig.getConfigInt(context, "ADS_RATE");

                    if (count >= adsRate) {
                        count = 0;
                        // The open is wrapped in a Callable carried by the event, so it happens
                        // only when the event's receiver invokes it.
                        EventBus.getDefault().post(new OnShowIntersAds(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                itemClickListener.onItemClick(v, playlist.id);
                                return null;
                            }
                        }));
                    } else {
                        itemClickListener.onItemClick(v, playlist.id);
                    }
                }
            });

            playlistOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playlistOptionClickHandler(view, playlist.id);
                }
            });
        }
    }
}
