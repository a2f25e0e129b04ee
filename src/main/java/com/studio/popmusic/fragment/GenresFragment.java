/*
 * Fetches the app record from the API once and shows the playlists not marked featured in a
 * two-column grid. The flow matches FeaturedFragment: getApp runs on the first view build, and the
 * callback filters app.playlists, appends the result to the kept playlists list and passes it to
 * the adapter. onStop clears isFirstLoad, so a rebuilt view reuses the kept list without another
 * request. Errors hide the spinner and show a message.
 */
package com.studio.popmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.Api.ApiBuilder;
import com.studio.popmusic.Instance;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.adapter.PlaylistAdapter;
import com.studio.popmusic.model.App;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.util.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenresFragment extends Fragment {

    private ProgressBar loading;
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private ApiBuilder.Service apiService;
    private List<Playlist> playlists = new ArrayList<>();
    private TextView noPlaylist;
    private boolean isFirstLoad = true;

    public GenresFragment() {
        this.apiService = ApiBuilder.getService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_featured, container, false);

        loading = view.findViewById(R.id.playlist_loading);
        noPlaylist = view.findViewById(R.id.no_playlist_text);
        recyclerView = view.findViewById(R.id.playlist_grid);

        initRecyclerView();

        //get app and its non-featured playlists

        if(isFirstLoad)
            this.getApp();

        return view;
    }

    private void getApp() {
        loading.setVisibility(View.VISIBLE);
        // Sends the app id and the stored access token; the spinner stays visible until one of the
        // callback branches hides it.
        apiService.getApp(Instance.appId, ServerConfig.getConfigString(getActivity(), "ACCESS_TOKEN")).enqueue(new Callback<App>() {
            @Override
            public void onResponse(Call<App> call, Response<App> response) {
                if(response.isSuccessful()) {
                    App app = response.body();
                    // The filter edits app.playlists in place and returns that same list.
                    List<Playlist> list = getPlaylistByType(app.playlists);

                    // Shows the no-playlist text when every returned playlist was flagged 1 or
                    // none came back.
                    if(list.size() == 0) {
                        noPlaylist.setVisibility(View.VISIBLE);
                    }
                    playlists.addAll(list);
                    adapter.setPlaylists(list);
                    loading.setVisibility(View.GONE);
                }
                else {
                    loading.setVisibility(View.GONE);
                    Helper.showMessage(getActivity(), "Server error. Please comeback later");
                }
            }

            @Override
            public void onFailure(Call<App> call, Throwable t) {
                loading.setVisibility(View.GONE);
                Helper.showMessage(getActivity(), "Server error. Please comeback later");
            }
        });
    }

    /**
     * Drops through the iterator each playlist whose is_featured is exactly 1 and returns the same
     * list. The featured screen instead drops 0, so with flags 1, 0, 2 this keeps 0 and 2 while
     * the featured screen keeps 1 and 2.
     */
    private List<Playlist> getPlaylistByType(List<Playlist> playlists) {
        Iterator<Playlist> iter = playlists.iterator();
        while (iter.hasNext()) {
            if(iter.next().is_featured == 1) {
                iter.remove();
            }
        }
        return playlists;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops a second request when the view is built again.
        isFirstLoad = false;
    }

    private void initRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PlaylistAdapter(getActivity(), playlists);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
