/*
 * Checks DatabaseHelper's download table in one test. It inserts two rows, reads one back by the
 * row id the insert returned, updates it, lists all rows, and then deletes one row by DOWNLOAD_ID
 * and the other by COLUMN_ID.
 */
package com.selnenia.ptisongs.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 20: the download rows that the service and the alarm receiver keep. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void insertGetUpdateCountAndDeleteDownloadRows() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The first argument is stored as DOWNLOAD_ID, and the returned value is the row's
        // COLUMN_ID, used later to read, update and delete it.
        long id = db.insertDownloadSong(7, 3, "a.mp3", "temp_a");
        db.insertDownloadSong(8, 4, "b.mp3", "temp_b");
        assertEquals(2, db.getDownloadCount());

        Cursor row = db.getDownloadSong(id);
        assertTrue(row.moveToFirst());
        assertEquals(7, row.getInt(row.getColumnIndex(DatabaseHelper.DOWNLOAD_ID)));
        assertEquals("a.mp3", row.getString(row.getColumnIndex(DatabaseHelper.COLUMN_SONG_NAME)));
        row.close();

        // The update changes DOWNLOAD_ID from 7 to 9 and reports one changed row.
        assertEquals(1, db.updateDownloadedSong(id, 9, 3, "a.mp3", "temp_a"));
        Cursor all = db.getAllDownloads();
        assertEquals(2, all.getCount());
        assertTrue(all.moveToFirst());
        assertEquals(9, all.getInt(all.getColumnIndex(DatabaseHelper.DOWNLOAD_ID)));
        all.close();

        // deleteDownloadedSong takes the column to match and its value. Matching DOWNLOAD_ID 8
        // removes only the second row.
        db.deleteDownloadedSong(DatabaseHelper.DOWNLOAD_ID, 8);
        assertEquals(1, db.getDownloadCount());
        db.deleteDownloadedSong(DatabaseHelper.COLUMN_ID, id);
        assertEquals(0, db.getDownloadCount());
    }
}
