/*
 * Shows a compact player bar with the current track's artwork and title plus play, previous and
 * next buttons, and passes every tap to the hosting activity through
 * OnMiniPlayerFragmentInteractionListener. The track shown is read from StorageUtil: the stored
 * audio id is looked up in the stored playlist when the view is created, when the fragment resumes
 * and when an OnNewTrack event arrives. The play button follows PlaybackStatus values from
 * OnPlaybackStatus and OnBoundMediaService events, and from the bound MediaPlayerService on
 * resume. Events only arrive between onStart and onStop, so onResume reads the state again to
 * catch up. Play, next and previous taps also count toward posting an OnShowIntersAds event.
 */
package com.studio.popmusic.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.constant.PlaybackStatus;
import com.studio.popmusic.event.OnBoundMediaService;
import com.studio.popmusic.event.OnNewTrack;
import com.studio.popmusic.event.OnPlaybackStatus;
import com.studio.popmusic.event.OnShowIntersAds;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.service.MediaPlayerService;
import com.studio.popmusic.util.Helper;
import com.studio.popmusic.util.StorageUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MiniPlayerFragment.OnMiniPlayerFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class MiniPlayerFragment extends Fragment implements View.OnClickListener {


    /**
     * Found in onCreateView. changePlayerControlImage switches playButton and spinner together, so
     * only one of the two is visible at a time.
     */
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView selectedTrackImageView;
    private TextView selectedTrackTitleView;
    private ProgressBar spinner;

    /**
     * Host activity, set in onAttach. onResume and onClick call it without a null check, so both
     * rely on attach having run first.
     */
    private OnMiniPlayerFragmentInteractionListener mListener;

    /**
     * Static, so the tap count is shared by every instance and survives the fragment being
     * recreated. It goes back to 0 each time an ad event is posted.
     */
    private static int countPressPlay = 0;

    public MiniPlayerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing only while started means events posted while stopped are missed. onResume
        // makes up for this by reading the service state and storage again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mini_player, container, false);
        selectedTrackImageView = view.findViewById(R.id.selected_track_image);
        selectedTrackTitleView = view.findViewById(R.id.selected_track_title);
        playButton = view.findViewById(R.id.btn_play);
        nextButton = view.findViewById(R.id.btn_next);
        previousButton = view.findViewById(R.id.btn_previous);
        spinner = view.findViewById(R.id.spinner);
        // Stays hidden until a PREPARING status shows it.
        spinner.setVisibility(View.GONE);


        // Set Listener
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        // The root view is also a click target, and onClick tells it apart by the
        // fragment_mini_player id.
        view.setOnClickListener(this);

        //Default for smooth transition
        playButton.setImageResource(R.drawable.ic_mini_player_load);

        // Fills in the artwork and title from storage right away, before any event arrives.
        setTrackInformation();

        return view;
    }

    /**
     * Returns without touching the views when no track id is stored (-1) or the stored playlist is
     * empty, so the previous artwork and title stay. If the id is not in the list, index stays 0
     * and the first track is shown; for example, id 42 missing from a three-track list shows track
     * 0.
     */
    private void setTrackInformation() {
        StorageUtil util = new StorageUtil(getActivity());
        int audioId = util.loadAudioId();
        if(audioId == -1)
            return;

        ArrayList<Track> audioList = util.loadAudio();
        int index = 0;
        for (Track t: audioList) {
            if(t.id == audioId){
                index = audioList.indexOf(t);
                break;
            }
        }

        // On an empty list the loop above leaves index at 0, so this check must run before
        // audioList.get.
        if(audioList.size() == 0)
            return;


        if(index < 0 || index >= audioList.size()){
            Helper.showMessage(getActivity(), "Somethings went wrong, reset media player...");
            index = 0;
        }

        Track track = audioList.get(index);

        // Glide shows the headphone drawable while the artwork loads.
        Glide
                .with(this)
                .load(track.artworkUrl)
                .placeholder(R.drawable.headphone)
                .into(selectedTrackImageView);
        selectedTrackTitleView.setText(track.title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads store the same listener, so whichever of them runs, or both, the
        // result is one host reference. A host that lacks the interface fails here, at attach
        // time.
        if (context instanceof OnMiniPlayerFragmentInteractionListener) {
            mListener = (OnMiniPlayerFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMiniPlayerFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnMiniPlayerFragmentInteractionListener) {
            mListener = (OnMiniPlayerFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMiniPlayerFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service may not be bound yet. A null result leaves the button unchanged, and the
        // bound-service event updates it later.
        MediaPlayerService service = mListener.getService();
        if(service != null){
            changePlayerControlImage(service.playbackStatus, playButton);
        }
        setTrackInformation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

        mListener.getService();
        // Play, next and previous each count toward the ad threshold. A tap on the bar itself only
        // calls onPressMiniPlayerFragment.
        switch (v.getId()) {
            case R.id.fragment_mini_player:
                mListener.onPressMiniPlayerFragment();
                break;
            case R.id.btn_play:
                mListener.onPressPlayerControl(v);
                this.increasePressCount();
                break;
            case R.id.btn_next:
                mListener.onPressNextControl(v);
                this.increasePressCount();
                break;
            case R.id.btn_previous:
                mListener.onPressPreviousControl(v);
                this.increasePressCount();
                break;

        }
    }

    /**
     * Posts OnShowIntersAds once the shared count reaches ADS_RATE plus 2, then starts counting
     * again. With ADS_RATE 3, the fifth control tap posts the event and the sixth counts as 1.
     */
    private void increasePressCount() {
        MiniPlayerFragment.countPressPlay++;
        int rate = ServerConfig.getConfigInt(getActivity(), "ADS_RATE");
        if(MiniPlayerFragment.countPressPlay >= rate + 2){
            MiniPlayerFragment.countPressPlay = 0;
            EventBus.getDefault().post(new OnShowIntersAds(null));
        }
    }

    /**
     * Delivered on the main thread because it changes views, even when the service posts from
     * another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnPlaybackStatusChange(OnPlaybackStatus event) {
        changePlayerControlImage(event.status, playButton);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoundService(OnBoundMediaService event) {
        // Shows the status the service already holds at bind time, because status events posted
        // before registration were not received.
        changePlayerControlImage(event.service.playbackStatus, playButton);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setOnNewTrack(OnNewTrack event) {
        setTrackInformation();
    }

    /**
     * PLAYING shows the pause icon, and PAUSED and STOP show the play icon. PREPARING disables and
     * hides the button behind the spinner, so it cannot be tapped while loading. Any other status,
     * such as COMPLETE or RELEASED, leaves the views as they are.
     */
    public void changePlayerControlImage(PlaybackStatus status, ImageView playControlButton){
        if(status == PlaybackStatus.PLAYING){
            playControlButton.setEnabled(true);
            spinner.setVisibility(View.GONE);
            playControlButton.setVisibility(View.VISIBLE);
            playControlButton.setImageResource(R.drawable.ic_mini_player_pause);
        } else if (status == PlaybackStatus.PAUSED){
            playControlButton.setEnabled(true);
            spinner.setVisibility(View.GONE);
            playControlButton.setVisibility(View.VISIBLE);
            playControlButton.setImageResource(R.drawable.ic_mini_player_play);
        }else if(status == PlaybackStatus.PREPARING){
            playControlButton.setEnabled(false);
            spinner.setVisibility(View.VISIBLE);
            playControlButton.setVisibility(View.INVISIBLE);
            playControlButton.setImageResource(R.drawable.ic_mini_player_load);
        }else if(status == PlaybackStatus.STOP){
            playControlButton.setEnabled(true);
            spinner.setVisibility(View.GONE);
            playControlButton.setVisibility(View.VISIBLE);
            playControlButton.setImageResource(R.drawable.ic_mini_player_play);

        }
    }


    /**
     * Implemented by the host activity. getService may return null before the service is bound,
     * and each onPress method receives the tapped view.
     */
    public interface OnMiniPlayerFragmentInteractionListener {
        MediaPlayerService getService();
        void onPressPlayerControl(View target);
        void onPressNextControl(View target);
        void onPressPreviousControl(View target);
        void onPressMiniPlayerFragment();
    }
}
