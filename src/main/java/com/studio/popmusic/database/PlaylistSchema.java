/*
 * Names the playlist table and its columns and builds the SQL that DatabaseHelper runs to create
 * and drop it.
 */
package com.studio.popmusic.database;

class PlaylistSchema {
  public static String TABLE_PLAYLIST = "playlist";

  public static String PLAYLIST_ID = "id";
  public static String PLAYLIST_NAME = "name";
  public static String PLAYLIST_THUMBNAIL = "thumbnail";
  /**
   * Filled by SQLite with the insert time; getPlaylists sorts on it so newer playlists come first.
   */
  public static String PLAYLIST_CREATED_AT = "created_at";

  public static String COMMAND_CREATE_TABLE = "CREATE TABLE " + TABLE_PLAYLIST + " (" +
      PLAYLIST_ID + " INTEGER PRIMARY KEY UNIQUE," +
      PLAYLIST_NAME + " VARCHAR, " +
      PLAYLIST_THUMBNAIL + " VARCHAR, " +
      PLAYLIST_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

  public static String COMMAND_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_PLAYLIST + ";";
}
