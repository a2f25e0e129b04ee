/*
 * Shows a server-fetched list of tracks in a vertical list and loads it in pages of 10 as the user
 * scrolls to the end. getPlaylist is the only loader. It runs once when the view is first built
 * and then from the scroll listener, with isLoading allowing one request at a time, and it appends
 * each page to trackList and advances offset. Tapping a row stores the whole loaded list and the
 * chosen id, asks MainActivity's service to prepare media, posts OnNewTrack and expands the drag
 * view.
 */
package com.studio.popmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.Api.ApiBuilder;
import com.studio.popmusic.Instance;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.UI.MainActivity;
import com.studio.popmusic.adapter.TrackAdapter;
import com.studio.popmusic.constant.TrackListType;
import com.studio.popmusic.event.OnNewTrack;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.util.Helper;
import com.studio.popmusic.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BestFragment extends Fragment implements TrackAdapter.OnItemClickListener {

    /**
     * Fields outlive the view, so trackList, offset and isLastPage survive a view rebuild and the
     * tracks already loaded are shown again rather than refetched.
     */
    private List<Track> trackList = new ArrayList<>();
    private ApiBuilder.Service apiService;
    private TrackAdapter adapter;
    private ProgressBar loading;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Set once a page comes back empty; after that, scrolling no longer asks for more.
     */
    private boolean isLastPage = false;
    private boolean isLoading = false;
    /**
     * Start position of the next page to request; it grows by 10 per successful response, matching
     * the page size passed to the API.
     */
    private int offset = 0;
    private MainActivity context;
    /**
     * Cleared in onStop so that when the view is built again, the first page is not requested a
     * second time on top of the kept list.
     */
    private boolean isFirstLoad = true;

    public BestFragment() {
        this.apiService = ApiBuilder.getService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_best, container, false);


        // The cast throws ClassCastException if the host activity is not MainActivity; this
        // reference is used when a track is tapped.
        context = (MainActivity) getActivity();
        loading = view.findViewById(R.id.track_list_loading);

        recyclerView = view.findViewById(R.id.track_list);

        initRecyclerView();

        //get best playlist
        if(isFirstLoad)
            this.getPlaylist();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        isFirstLoad = false;
    }

    private void initRecyclerView() {
        // A new adapter is made over the same trackList each time the view is built, so pages
        // fetched earlier reappear.
        adapter = new TrackAdapter(getActivity(), trackList, TrackListType.REMOTE);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(this);
        setUpOnScroll();


    }

    private void setUpOnScroll() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount(); // Current show View on Screen/Layout
                int totalItemCount = layoutManager.getItemCount(); // Total item count
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition(); // Firt show item Position

                // Loads the next page when the last item comes into view. Example: with 10 items
                // loaded and 7 visible starting at position 3, 7 + 3 = 10 >= 10, so a request
                // starts. Because of the totalItemCount >= 10 check, a first page shorter than 10
                // never triggers more loading, and firstVisibleItemPosition is -1 when nothing is
                // laid out.
                if (!isLastPage && !isLoading && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= 10) {
                    getPlaylist();
                }
            }
        });
    }

    private void getPlaylist() {
        // A second guard on top of the scroll check, so scroll callbacks during one request do not
        // enqueue duplicates.
        if(isLoading)
            return;

        isLoading = true;
        loading.setVisibility(View.VISIBLE);
        // Requests 10 tracks starting at offset and sends the stored access token; the callback
        // runs later, so isLoading stays true until one of its branches clears it.
        apiService.getBestPlaylist(Instance.appId, 10, offset, ServerConfig.getConfigString(getActivity(), "ACCESS_TOKEN")).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                if (response.isSuccessful()) {
                    Playlist playlist = response.body();
                    // An empty page marks the end of the list; it is still appended and offset
                    // still advances.
                    if (playlist.tracks.size() == 0) {
                        isLastPage = true;
                    }
                    trackList.addAll(playlist.tracks);
                    // The adapter receives the whole accumulated list, not only the new page.
                    adapter.setTracks(trackList);
                    offset = offset + 10;
                } else {
                    Helper.showMessage(getActivity(), "Server error. Please comeback later");
                }
                // Both the success and the server-error paths hide the spinner and release the
                // loading flag, so a later scroll can try again.
                loading.setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                loading.setVisibility(View.GONE);
                isLoading = false;
                Helper.showMessage(getActivity(), "Server error. Please comeback later");
            }
        });

    }

    @Override
    public void onPlaylistItemClick(View view, int position) {
        // position indexes trackList, the same list the adapter shows.
        playAudio(trackList.get(position).id);
        EventBus.getDefault().post(new OnNewTrack());

        context.setVisibleDragView();
        context.expandDragView();

    }

    /**
     * Persists the full loaded list and the chosen id through StorageUtil first, then asks the
     * service held by MainActivity to prepare media.
     */
    private void playAudio(int id) {
        StorageUtil storage = new StorageUtil(getActivity());
        storage.storeTracks(trackList);
        storage.storeAudioId(id);

        context.getService().prepareMedia();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void removeTrackFromPlaylistLocal(int trackId, int playlistId) {

    }
}
