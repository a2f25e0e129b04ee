/*
 * Lists the user's locally stored playlists from DatabaseManager and lets the user open, remove or
 * rename them. The list is read directly from the database when the view is built. After each
 * change the fragment rereads all playlists and gives the new list to the adapter instead of
 * editing the shown list in place. Opening a playlist starts TrackActivity with the playlist id
 * and the LOCAL list type.
 */
package com.studio.popmusic.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.R;
import com.studio.popmusic.UI.TrackActivity;
import com.studio.popmusic.adapter.MyPlaylistAdapter;
import com.studio.popmusic.constant.TrackListType;
import com.studio.popmusic.database.DatabaseManager;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends Fragment implements MyPlaylistAdapter.OnItemClickListener {

    /**
     * Replaced, not changed in place, each time the database is reread.
     */
    private List<Playlist> playlists = new ArrayList<>();
    private MyPlaylistAdapter adapter;
    private ProgressBar loading;
    private RecyclerView recyclerView;
    private TextView emptyMyPlaylistText;

    public FavoriteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        emptyMyPlaylistText = view.findViewById(R.id.no_my_playlist_text);
        loading = view.findViewById(R.id.my_playlist_loading);
        recyclerView = view.findViewById(R.id.my_playlist_list);
        initRecyclerView();
        return view;
    }



    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // getPlaylists returns its list directly, so the spinner is shown and hidden around that
        // one call.
        loading.setVisibility(View.VISIBLE);
        playlists = DatabaseManager.INSTANCE.getPlaylists();
        loading.setVisibility(View.GONE);

        adapter = new MyPlaylistAdapter(getActivity(), playlists);
        adapter.setHideOption(false);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // The empty text is set here, when the view is built, and again when a removal empties
        // the list.
        if(playlists.size() == 0) {
            emptyMyPlaylistText.setVisibility(View.VISIBLE);
        } else {
            emptyMyPlaylistText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int playlistId) {
        Intent intent = new Intent(getActivity(), TrackActivity.class);
        // These two extras tell TrackActivity which playlist to open and that it is a LOCAL list.
        intent.putExtra("PLAYLIST_ID", playlistId);
        intent.putExtra("TRACK_LIST_TYPE", TrackListType.LOCAL);
        startActivity(intent);
    }

    @Override
    public void removeMyPlaylist(int playlistId) {
        // Nothing is deleted until the user confirms; the negative button has no listener and only
        // dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("Remove playlist")
                .setMessage("Do you really want to remove this playlist?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes the playlist record and then the tracks stored under its id,
                        // both keyed by the same playlistId.
                        DatabaseManager.INSTANCE.removePlaylist(playlistId);
                        DatabaseManager.INSTANCE.removeTrackByPlaylist(playlistId);
                        // Rereading the whole list keeps the adapter in step with the database
                        // after the delete.
                        playlists = DatabaseManager.INSTANCE.getPlaylists();
                        adapter.updateList(playlists);
                        // At least one playlist existed before the removal, so the text was
                        // hidden; it only needs showing when the last one is removed.
                        if (playlists.size() == 0) {
                            emptyMyPlaylistText.setVisibility(View.VISIBLE);
                        }
                        Helper.showMessage(getActivity(), "Remove playlist successfully");
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void renamePlaylist(int playlistId, String name) {
        // Renaming does not change the count, so the empty text is left alone and only the adapter
        // is refreshed.
        DatabaseManager.INSTANCE.renamePlaylist(playlistId, name);
        playlists = DatabaseManager.INSTANCE.getPlaylists();
        adapter.updateList(playlists);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
