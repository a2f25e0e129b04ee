/*
 * Single shared access point for storing playlists and the tracks saved into them. init must run
 * once with a Context before the query methods, since they all dereference mDatabaseHelper. Each
 * method opens the database through the helper, builds values or where clauses from PlaylistSchema
 * and TrackSchema, and maps cursor rows back to Playlist and Track objects. Tracks link to
 * playlists only through their playlist_id column, so removing a playlist and its tracks takes two
 * calls.
 */
package com.studio.popmusic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.studio.popmusic.model.Playlist;
import com.studio.popmusic.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DatabaseManager} handles SQL operations on playlists and tracks. It uses
 * {@link DatabaseHelper} to create database and version management. It is used as a singleton
 * through {@link #INSTANCE}.
 */
public enum DatabaseManager {
  INSTANCE;

  /**
   * Passed to DatabaseHelper; raising VERSION makes onUpgrade drop and recreate both tables.
   */
  public static final String NAME = "music.db";
  public static final int VERSION = 2;

  private DatabaseHelper mDatabaseHelper;

  /**
   * Only the first call creates the helper; a Context passed later is ignored.
   */
  public static void init(Context context) {
    if (INSTANCE.mDatabaseHelper == null) {
      INSTANCE.mDatabaseHelper = new DatabaseHelper(context);
    }
  }

  /**
   * Writes name and thumbnail only; SQLite assigns the id and the created_at default. Returns the
   * new row id, or -1 for a null playlist or a failed insert.
   */
  public long addPlaylist(Playlist playlist) {
    if (playlist == null) return -1;

    ContentValues values = new ContentValues();
    values.put(PlaylistSchema.PLAYLIST_NAME, playlist.name);
    values.put(PlaylistSchema.PLAYLIST_THUMBNAIL, playlist.thumbnail);

    SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    return db.insert(PlaylistSchema.TABLE_PLAYLIST, null, values);
  }

  /**
   * Returns every playlist, newest created first; an empty table gives an empty list.
   */
  public List<Playlist> getPlaylists() {
    List<Playlist> playlistList = new ArrayList<Playlist>();

    SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

    String[] projections = {
        PlaylistSchema.PLAYLIST_ID,
        PlaylistSchema.PLAYLIST_NAME,
        PlaylistSchema.PLAYLIST_THUMBNAIL
    };
    String sortOrder = PlaylistSchema.PLAYLIST_CREATED_AT + " DESC";

    Cursor cursor = db.query(
        PlaylistSchema.TABLE_PLAYLIST, projections,
        null, null, null, null, sortOrder
    );

    while (cursor.moveToNext()) {
      String id = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistSchema.PLAYLIST_ID));
      String name = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistSchema.PLAYLIST_NAME));
      String thumbnail = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistSchema.PLAYLIST_THUMBNAIL));

      // The INTEGER id is read as text and parsed back to int.
      Playlist playlist = new Playlist(Integer.parseInt(id), name, thumbnail);
      playlistList.add(playlist);
    }
    cursor.close();

    return playlistList;
  }

  /**
   * track.id is not written, so SQLite assigns a fresh id and the same track saved to two
   * playlists becomes two rows.
   */
  public long addTrack(Track track) {
    if (track == null) return -1;

    ContentValues values = new ContentValues();
    values.put(TrackSchema.PLAYLIST_ID, track.playlistId);
    values.put(TrackSchema.TRACK_TITLE, track.title);
    values.put(TrackSchema.TRACK_ARTWORK_URL, track.artworkUrl);
    values.put(TrackSchema.TRACK_STREAM_URL, track.streamUrl);
    values.put(TrackSchema.TRACK_STREAM_URL_V2, track.streamUrlV2);

    SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    return db.insert(TrackSchema.TABLE_TRACK, null, values);
  }

  /**
   * Matches both ids and fills only id and title; returns null when no row matches.
   */
  public Track getTrack(String trackId, String playlistId) {
    Track track = null;

    Cursor cursor = null;
    try {
      SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
      cursor = db.rawQuery("SELECT * FROM track WHERE id=? and playlist_id=?", new String[]{trackId, playlistId});
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();

        String id = cursor.getString(cursor.getColumnIndexOrThrow(TrackSchema.TRACK_ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(TrackSchema.TRACK_TITLE));

        track = new Track();
        track.id = Integer.parseInt(id);
        track.title = title;
      }
    } finally{
      cursor.close();
    }

    return track;
  }

  /**
   * Returns all stored fields for one playlist's tracks, sorted by title descending, so "B" comes
   * before "A".
   */
  public List<Track> getTracks(String playlistId) {
    List<Track> trackList = new ArrayList<Track>();

    SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

    String[] projections =  {
        TrackSchema.TRACK_ID,
        TrackSchema.TRACK_TITLE,
        TrackSchema.TRACK_ARTWORK_URL,
        TrackSchema.TRACK_STREAM_URL,
        TrackSchema.TRACK_STREAM_URL_V2
    };
    String sortOrder = TrackSchema.TRACK_TITLE + " DESC";

    String selection = TrackSchema.PLAYLIST_ID + " = ?";
    String[] selectionArgs = { playlistId };

    Cursor cursor = db.query(
        TrackSchema.TABLE_TRACK, projections,
        selection, selectionArgs, null, null, sortOrder
    );

    while (cursor.moveToNext()) {
      Track track = new Track();
      track.id = (int) cursor.getLong(cursor.getColumnIndexOrThrow(TrackSchema.TRACK_ID));
      track.title = cursor.getString(cursor.getColumnIndexOrThrow(TrackSchema.TRACK_TITLE));
      track.artworkUrl = cursor.getString(cursor.getColumnIndexOrThrow(TrackSchema.TRACK_ARTWORK_URL));
      track.streamUrl = cursor.getString(cursor.getColumnIndexOrThrow(TrackSchema.TRACK_STREAM_URL));
      track.streamUrlV2 = cursor.getString(cursor.getColumnIndexOrThrow(TrackSchema.TRACK_STREAM_URL_V2));

      trackList.add(track);
    }
    cursor.close();

    return trackList;
  }

  /**
   * Deletes the row matching both ids and returns how many rows went, 0 when none match.
   */
  public long removeTrack(int trackId, int playlistId) {
    SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

    String whereClause = TrackSchema.TRACK_ID + " = ? and " + TrackSchema.PLAYLIST_ID + "=?";
    String[] whereArgs = { String.valueOf(trackId), String.valueOf(playlistId) };

    return db.delete(TrackSchema.TABLE_TRACK, whereClause, whereArgs);
  }

  /**
   * Clears every track of the playlist; removePlaylist does not touch the track table, so both
   * calls are needed to remove a playlist fully.
   */
  public long removeTrackByPlaylist(int playlistId) {
    SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

    String whereClause = TrackSchema.PLAYLIST_ID + "=?";
    String[] whereArgs = { String.valueOf(playlistId) };

    return db.delete(TrackSchema.TABLE_TRACK, whereClause, whereArgs);
  }

  public long removePlaylist(int playlistId) {
    SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

    String whereClause = PlaylistSchema.PLAYLIST_ID + " = ?";
    String[] whereArgs = { String.valueOf(playlistId) };

    return db.delete(PlaylistSchema.TABLE_PLAYLIST, whereClause, whereArgs);
  }

  /**
   * Changes only the name and returns the number of rows updated, 0 for an unknown id.
   */
  public long renamePlaylist(int playlistId, String title) {
    ContentValues values = new ContentValues();
    values.put(PlaylistSchema.PLAYLIST_NAME, title);

    SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

    String whereClause = PlaylistSchema.PLAYLIST_ID + " = ?";
    String[] whereArgs = { String.valueOf(playlistId) };

    return db.update(PlaylistSchema.TABLE_PLAYLIST, values, whereClause, whereArgs);
  }

  /**
   * Returns a Playlist with only its name filled, or null when the id matches no row.
   */
  public Playlist getPlaylist(String playlistId) {
    Playlist playlist = null;

    Cursor cursor = null;
    try {
      SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
      cursor = db.rawQuery("SELECT * FROM playlist WHERE id=?", new String[]{playlistId});
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();

        playlist = new Playlist();
        playlist.name = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistSchema.PLAYLIST_NAME));
      }
    } finally {
      cursor.close();
    }

    return playlist;
  }
}
