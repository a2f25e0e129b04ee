/*
 * Opens the app's SQLite file under DatabaseManager's name and version, creating the track and
 * playlist tables on first open and rebuilding them when the version changes.
 */
package com.studio.popmusic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

  public DatabaseHelper(Context context) {
    super(context, DatabaseManager.NAME, null, DatabaseManager.VERSION);
  }

  @Override
  public synchronized void close() {
    super.close();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The transaction makes creation all-or-nothing: if either statement throws, neither table is
    // kept.
    db.beginTransaction();
    try {
      db.execSQL(TrackSchema.COMMAND_CREATE_TABLE);
      db.execSQL(PlaylistSchema.COMMAND_CREATE_TABLE);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change drops both tables, so every stored playlist and track is lost before
    // onCreate rebuilds them empty.
    db.execSQL(TrackSchema.COMMAND_DROP_TABLE);
    db.execSQL(PlaylistSchema.COMMAND_DROP_TABLE);
    onCreate(db);
  }
}
