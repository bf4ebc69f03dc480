/*
 * Keeps a SQLite table of pending song downloads, one row per download holding its DownloadManager
 * id, song number, song file name and temporary file name. The schema is built in onCreate and,
 * when the version rises, dropped and rebuilt, so stored rows do not survive an upgrade. Insert
 * and delete close the database themselves. The query methods return open cursors, and the caller
 * must close them.
 */
package com.selnenia.ptisongs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop and recreate the table, which discards every
     * pending download row.
     */
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "downloads_db";

    // Downloads table name
    public static final String TABLE_NAME = "tbl_downloads";

    // Downloads Table Columns names
    public static final String COLUMN_ID = "_id";
    public static final String DOWNLOAD_ID = "download_id";
    public static final String COLUMN_SONG_NO = "song_no";
    public static final String COLUMN_SONG_NAME = "song_name";
    public static final String COLUMN_TEMP_NAME = "temp_name";

    // Table Create Statement
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DOWNLOAD_ID + " INTEGER,"
            + COLUMN_SONG_NO + " INTEGER,"
            + COLUMN_SONG_NAME + " TEXT,"
            + COLUMN_TEMP_NAME + " TEXT"
            + ")";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //create tables
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Keeps no migration path: every row is lost on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Rebuilds the empty table so the schema again matches CREATE_TABLE.
        onCreate(db);
    }

    /**
     * Returns the new row's _id, or -1 if SQLiteDatabase.insert fails; the database is closed
     * before returning.
     */
    public long insertDownloadSong(int downloadID, int songNo, String songName, String tempName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(DOWNLOAD_ID, downloadID);
        contentValues.put(COLUMN_SONG_NO, songNo);
        contentValues.put(COLUMN_SONG_NAME, songName);
        contentValues.put(COLUMN_TEMP_NAME, tempName);

        long id = db.insert(TABLE_NAME, null, contentValues);
        db.close();

        return id;
    }

    /**
     * Matches on the _id column, not on download_id, so the cursor holds zero or one row; the
     * caller closes it.
     */
    public Cursor getDownloadSong(long downloadID) {
        SQLiteDatabase db = this.getReadableDatabase();

        return  db.query(TABLE_NAME,
                new String[]{COLUMN_ID, DOWNLOAD_ID, COLUMN_SONG_NAME, COLUMN_SONG_NO, COLUMN_TEMP_NAME},
                COLUMN_ID + "=?",
                new String[]{String.valueOf(downloadID)},
                null,
                null,
                null,
                null);
    }

    /**
     * Callers test moveToFirst on this cursor to learn whether any download is still pending; an
     * empty table gives false, and the caller must close the cursor.
     */
    public Cursor getAllDownloads () {
        SQLiteDatabase db = this.getWritableDatabase ();
        String query = "SELECT  * FROM " + TABLE_NAME + ";";
        return db.rawQuery (query, null);
    }

    //Return Row count
    public int getDownloadCount() {
        // Counts rows by fetching them all and reading the cursor size; an empty table gives 0.
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns how many rows were changed, 0 when no row has this _id; the id is joined into the
     * where clause as a number.
     */
    public int updateDownloadedSong(long id, int downloadID, int songNo, String songName, String tempName) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(DOWNLOAD_ID, downloadID);
        contentValues.put(COLUMN_SONG_NO, songNo);
        contentValues.put(COLUMN_SONG_NAME, songName);
        contentValues.put(COLUMN_TEMP_NAME, tempName);

        // updating row
        return db.update(TABLE_NAME, contentValues, COLUMN_ID + " = " + id, null);
    }

    /**
     * Deletes rows where the named column equals the value; with _id and -1 nothing matches,
     * because AUTOINCREMENT ids start at 1, so a lookup that found no row deletes nothing.
     */
    public void deleteDownloadedSong(String columnID, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, columnID + " = " + time, null);
        db.close();
    }
}
