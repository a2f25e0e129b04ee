/*
 * Shows remote playlists as rows with a trimmed name and a Glide-loaded thumbnail, and opens
 * TrackActivity for the tapped playlist. Each tap bumps a click counter shared across instances of
 * this adapter. When the counter reaches the server-configured ADS_RATE, the navigation is handed
 * to an interstitial-ad event instead of running directly. goToTrackActivity logs the choice and
 * passes the playlist id, name and the REMOTE list type as intent extras under the public keys
 * declared here.
 */
package com.studio.popmusic.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.UI.TrackActivity;
import com.studio.popmusic.constant.TrackListType;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.util.EvenLog;

import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {
    /**
     * Intent extra keys written by goToTrackActivity; any reader must use the same strings.
     */
    public final static String PLAYLIST_ID = "PLAYLIST_ID";
    public final static String PLAYLIST_NAME = "PLAYLIST_NAME";
    public final static String TRACK_LIST_TYPE = "TRACK_LIST_TYPE";

    private List<Playlist> playlist;
    private final Activity context;
    /**
     * Static, so taps are counted across all PlaylistAdapter instances, separately from the
     * counters in the other adapters.
     */
    private static int count;

    public PlaylistAdapter(Activity context, List<Playlist> playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, viewGroup, false);
        return new PlaylistViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int pos) {
        holder.bind(playlist.get(pos));
    }

    public void setPlaylists(List<Playlist> playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private Activity context;
        private ImageView playlistThumbnail;
        private TextView playlistName;

        private PlaylistViewHolder(View itemView, Activity context) {
            super(itemView);

            this.context = context;

            playlistThumbnail = itemView.findViewById(R.id.playlist_grid_thumbnail);
            playlistName = itemView.findViewById(R.id.playlist_name);
        }

        private void bind(final Playlist playlistGrid) {
            // trim() needs a non-null name. Whitespace is dropped only for display; the untrimmed
            // name still goes into the intent.
            playlistName.setText(playlistGrid.name.trim());

            // The headphone drawable is shown while loading and again if the load fails, so the
            // slot is never left without an image after an error.
            Glide.with(itemView.getContext()).load(playlistGrid.thumbnail).placeholder(R.drawable.headphone).centerCrop().error(R.drawable.headphone).into(playlistThumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count++;
                    int adsRate = ServerConfig.getConfigInt(context, "ADS_RATE");

                    // Example with ADS_RATE 2: the first tap opens the playlist, and the second
                    // resets count and posts the event. A rate of 0 or less posts on every tap.
                    if (count >= adsRate) {
                        count = 0;
                        // Navigation runs only when the event's receiver calls this Callable.
                        EventBus.getDefault().post(new OnShowIntersAds(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                goToTrackActivity(playlistGrid);
                                return null;
                            }
                        }));
                    } else {
                        goToTrackActivity(playlistGrid);
                    }

                }
            });
        }
    }

    /**
     * Shared by the direct and deferred paths. The log call comes first, so every open that
     * actually runs is logged.
     */
    private void goToTrackActivity(final Playlist playlistGrid) {
        EvenLog.choosePlaylist(playlistGrid.id, playlistGrid.name);
        Intent intent = new Intent(context, TrackActivity.class);
        intent.putExtra(PLAYLIST_ID, playlistGrid.id);
        intent.putExtra(PLAYLIST_NAME, playlistGrid.name);
        intent.putExtra(TRACK_LIST_TYPE, TrackListType.REMOTE);
        context.startActivity(intent);
    }
}
