/*
 * Full-screen dialog that saves a given track into a playlist the user picks and lets the user
 * create playlists inline. It loads playlists from DatabaseManager into a MyPlaylistAdapter;
 * tapping a row stores the track under that playlist, posts OnAddedToPlaylist on the default
 * EventBus and passes the track to EvenLog.favoriteTrack. A flag records whether the name-entry
 * row is showing, which the save button and the back key both switch off.
 */
package com.studio.popmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.R;
import com.studio.popmusic.adapter.MyPlaylistAdapter;
import com.studio.popmusic.database.DatabaseManager;
import com.studio.popmusic.event.OnAddedToPlaylist;
import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.model.Track;
import com.studio.popmusic.util.EvenLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddPlaylistDialog extends Dialog implements View.OnClickListener, MyPlaylistAdapter.OnItemClickListener {

  /**
   * Its playlistId is overwritten on each pick, so the caller's object ends up tied to the last
   * playlist chosen.
   */
  private Track track;

  private ImageView addPlaylistButton;
  private TextView addPlaylistText;
  private EditText addPlaylistInput;
  private Button savePlaylistInput;

  private MyPlaylistAdapter adapter;

  private boolean isEnableCreatePlaylist = false;

  public AddPlaylistDialog(Context context, Track track) {
    super(context);

    this.track = track;

    // requestWindowFeature only takes effect before setContentView, so this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_add_playlist);

    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPlaylistButton = findViewById(R.id.add_playlist_button);
    addPlaylistText = findViewById(R.id.add_playlist_text);
    addPlaylistInput = findViewById(R.id.add_playlist_input);
    savePlaylistInput = findViewById(R.id.save_playlist_input);

    addPlaylistButton.setOnClickListener(this);
    addPlaylistText.setOnClickListener(this);
    savePlaylistInput.setOnClickListener(this);

    // my playlist

    RecyclerView recyclerView = findViewById(R.id.my_playlist_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    // DatabaseManager.init must have run before the dialog is shown.
    List<Playlist> playlistList = DatabaseManager.INSTANCE.getPlaylists();
    adapter = new MyPlaylistAdapter(getContext(), playlistList);
    adapter.setOnItemClickListener(this);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.add_playlist_text:
      case R.id.add_playlist_button:
        enableCreatePlaylist();
        break;
      case R.id.save_playlist_input:
        // The input row is hidden first, but its text stays readable, so savePlaylist still gets
        // what was typed.
        disableCreatePlaylist();
        savePlaylist();
        break;
    }
  }

  /**
   * Saves the typed text as is, empty included, then reloads the whole list so the new playlist
   * appears at the top.
   */
  private void savePlaylist() {
    String name = addPlaylistInput.getText().toString();

    Playlist playlist = new Playlist();
    playlist.name = name;
    DatabaseManager.INSTANCE.addPlaylist(playlist);

    List<Playlist> playlistList = DatabaseManager.INSTANCE.getPlaylists();
    adapter.updateList(playlistList);
  }

  private void enableCreatePlaylist() {
    isEnableCreatePlaylist = true;
    addPlaylistText.setVisibility(View.GONE);
    addPlaylistButton.setVisibility(View.GONE);
    addPlaylistInput.setVisibility(View.VISIBLE);
    savePlaylistInput.setVisibility(View.VISIBLE);
    // The input takes focus first because showSoftInput opens the keyboard for the focused view.
    addPlaylistInput.requestFocus();
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(addPlaylistInput, InputMethodManager.SHOW_IMPLICIT);
  }

  private void disableCreatePlaylist() {
    isEnableCreatePlaylist = false;
    addPlaylistText.setVisibility(View.VISIBLE);
    addPlaylistButton.setVisibility(View.VISIBLE);
    addPlaylistInput.setVisibility(View.GONE);
    savePlaylistInput.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed() {
    // With the name row open, the first back press only closes it; the next dismisses the dialog.
    if (isEnableCreatePlaylist) {
      disableCreatePlaylist();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void removeMyPlaylist(int playlistId) {

  }

  @Override
  public void renamePlaylist(int playlistId, String playlistName) {

  }

  /**
   * The dialog stays open after saving, so tapping another playlist stores another row for the
   * same track.
   */
  @Override
  public void onItemClick(View v, int playlistId) {
    track.playlistId = playlistId;
    DatabaseManager.INSTANCE.addTrack(track);

    EventBus.getDefault().post(new OnAddedToPlaylist());

    // log
    EvenLog.favoriteTrack(track.id, track.title);
  }
}
