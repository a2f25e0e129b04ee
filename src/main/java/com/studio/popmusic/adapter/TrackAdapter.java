/*
 * Lists tracks with title, formatted play and favorite counts and artwork, and marks the track
 * whose id matches the stored current audio id. Per-row options depend on whether the list is
 * REMOTE or a local playlist. The adapter registers itself on the default EventBus when
 * constructed and stays registered until unregisterEventBus is called. While registered, it
 * dismisses its add-to-playlist dialog on OnAddedToPlaylist and redraws all rows on OnNewTrack, so
 * the playing marker follows the stored id. Row taps go to the host's OnItemClickListener, then a
 * click counter shared by all instances may post an interstitial-ad event with no follow-up
 * action.
 */
package com.studio.popmusic.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.constant.TrackListType;
import com.studio.popmusic.dialog.AddPlaylistDialog;
import com.studio.popmusic.event.OnAddedToPlaylist;
import com.studio.popmusic.event.OnNewTrack;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.util.EvenLog;
import com.studio.popmusic.util.FormatNumber;
import com.studio.popmusic.util.Helper;
import com.studio.popmusic.util.StorageUtil;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {
    /**
     * Held by reference; positions from getAdapterPosition index into it, so it must not change
     * without a notify call.
     */
    private List<Track> list = Collections.emptyList();
    private OnItemClickListener itemClickListener;
    private Activity context;
    private TrackListType trackListType;
    /**
     * Stays 0 until setCurrentPlaylistId runs; the remove option uses whatever value is held at
     * click time.
     */
    private int playlistId;
    /**
     * Non-null only between opening the add dialog and the OnAddedToPlaylist event that closes it.
     */
    private AddPlaylistDialog dialog;
    private static int count;

    public TrackAdapter(Activity context, List<Track> list, TrackListType trackListType) {
        this.list = list;
        this.context = context;
        this.trackListType = trackListType;

        // Because registration happens here, the owner must call unregisterEventBus when finished.
        // Otherwise the bus keeps a reference to this adapter and its Activity and keeps
        // delivering events to it.
        EventBus.getDefault().register(this);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false);
        // Return a new holder instance
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Track track = list.get(position);
        String favoriteCount = FormatNumber.format(track.favoritingsCount);
        String playCount = FormatNumber.format(track.playbackCount);

        // Set item views based on your views and data model
        holder.title.setText(track.title);
        holder.trackFavoriteCount.setText(favoriteCount);
        holder.trackPlayCount.setText(playCount);

        Glide.with(context).load(track.artworkUrl).placeholder(R.drawable.headphone).centerCrop().into(holder.trackImage);

        holder.trackOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the icon is tapped, not captured at bind, so inserts
                // or removals after binding still map to the right track.
                trackOptionClickHandler(view, holder.getAdapterPosition());
            }
        });

        // check playing music position, change color text
        StorageUtil storageUtil = new StorageUtil(context);
        // The stored id is read on every bind, which is why a full notifyDataSetChanged is enough
        // to move the playing marker. INVISIBLE rather than GONE keeps the row layout the same
        // whether or not the track is playing.
        int trackId = storageUtil.loadAudioId();
        if (track.id == trackId) {
            holder.playingIcon.setVisibility(View.VISIBLE);
            holder.title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.playingIcon.setVisibility(View.INVISIBLE);
            holder.title.setTextColor(context.getResources().getColor(R.color.backgroundText));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setTracks(List<Track> tracks) {
        this.list = tracks;
        notifyDataSetChanged();
    }

    public void setCurrentPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public void unregisterEventBus() {
        // The isRegistered check makes repeated calls harmless.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void trackOptionClickHandler(View view, int position) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_menu_track, popupMenu.getMenu());
        // REMOTE lists can only add a track to a playlist; every other type is treated as a local
        // playlist and can only remove.
        if (trackListType == TrackListType.REMOTE) {
            popupMenu.getMenu().findItem(R.id.remove_playlist_option).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_playlist_option).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.remove_playlist_option).setVisible(true);
            popupMenu.getMenu().findItem(R.id.add_playlist_option).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                optionItemClickHandle(view, item, position);
                return true;
            }
        });
        popupMenu.show();
    }

    private void optionItemClickHandle(View view, MenuItem item, int position) {
        switch (item.getItemId()) {
            case R.id.add_playlist_option:
                showAddPlaylistDialog(list.get(position));
                break;
            case R.id.remove_playlist_option:
                // Passes the id set by setCurrentPlaylistId; the actual removal is left to the
                // listener.
                removeTrackFromPlaylist(position, playlistId);
                break;
            default:
                Toast.makeText(context, "No option selected", Toast.LENGTH_SHORT).show();
        }
    }

    private void removeTrackFromPlaylist(int position, int playlistId) {
        Track track = list.get(position);

        itemClickListener.removeTrackFromPlaylistLocal(track.id, playlistId);
    }

    private void showAddPlaylistDialog(Track track) {
        // Keeps a reference so the subscriber below can dismiss it; opening another dialog
        // replaces the reference.
        dialog = new AddPlaylistDialog(this.context, track);
        dialog.show();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void removeTrackFromPlaylistLocal(int trackId, int playlistId);

        void onPlaylistItemClick(View view, int clickedPosition);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnAddedToPlaylist(OnAddedToPlaylist onAddedToPlaylist) {
        // Only the adapter that opened a dialog reacts, so other registered adapters ignore the
        // event. Clearing the field makes a repeated event a no-op.
        if (null != this.dialog) {
            this.dialog.dismiss();
            this.dialog = null;
            Helper.showMessage(context, "Added to playlist");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnNewTrack(OnNewTrack event) {
        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // because the subscriber uses ThreadMode.MAIN.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refresh the playing indicator after 100ms
                notifyDataSetChanged();
            }
        }, 100);
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView trackPlayCount;
        TextView trackFavoriteCount;
        ImageView trackImage;
        ImageView trackOption;
        ImageView playingIcon;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            trackImage = itemView.findViewById(R.id.track_image);
            trackOption = itemView.findViewById(R.id.track_option);

            trackPlayCount = itemView.findViewById(R.id.play_count);
            trackFavoriteCount = itemView.findViewById(R.id.favorite_count);
            playingIcon = itemView.findViewById(R.id.ic_playing);

            // The holder itself is the row listener and dispatches on the clicked view's id.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Matches only if the item layout's root view carries this id, since the listener
                // is set on itemView; otherwise taps do nothing.
                case R.id.track_wrapper:
                    // The host's handler runs first and runs whether or not an ad is triggered.
                    TrackAdapter.this.itemClickListener.onPlaylistItemClick(view, getAdapterPosition());

                    Track currentTrack = TrackAdapter.this.list.get(getAdapterPosition());
                    EvenLog.chooseTrack(currentTrack.id, currentTrack.title);
                    count++;
                    int adsRate = ServerConfig.getConfigInt(context, "ADS_RATE");

                    // Example with ADS_RATE 4: every fourth track tap resets count and posts the
                    // event. The null Callable means no deferred action, because the tap has
                    // already been handled.
                    if (count >= adsRate) {
                        count = 0;
                        EventBus.getDefault().post(new OnShowIntersAds(null));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
