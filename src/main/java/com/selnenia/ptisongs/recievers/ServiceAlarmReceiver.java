/*
 * Runs on each tick of the repeating alarm that DownloadService schedules. It reads the pending
 * downloads table. If rows remain and the service is not running, it starts the service again. If
 * the service is running, it asks DownloadManager about each row and passes the row to FileUtils
 * for a status or file check. If no rows remain, it stops the service.
 */
package com.selnenia.ptisongs.recievers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.services.DownloadService;
import com.selnenia.ptisongs.utils.FileUtils;

public class ServiceAlarmReceiver extends BroadcastReceiver {
    private DatabaseHelper dbHelper;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Check If The Fucking Service is Running or not!
        Log.d("onReceive", "Enter");
        // A new helper for each broadcast; it and the cursor are closed at the end of onReceive.
        dbHelper = new DatabaseHelper(context);
        Cursor cursor = dbHelper.getAllDownloads();
        // False means no download is pending.
        if (cursor.moveToFirst()) {
            // Assumes the application object is a GlobalClass.
            if (!((GlobalClass) context.getApplicationContext()).isServiceRunning()) {
                // If it is Not Running Start The Fucking Service
                context.startService(new Intent(context, DownloadService.class));
                Log.d("onReceive", "Service Started");
            } else {
                Log.d("onReceive", "Service Running");
                // If it is Running Check one by one All Downloads and Delete Files Which Failed to Download
                do {
                    int downloadId = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_ID));
                    int songNo = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NO));
                    String tempName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TEMP_NAME));

                    try {
                        // Query Download
                        DownloadManager.Query query = new DownloadManager.Query();
                        // The table stores ids as int, so the value is widened back to long here.
                        query.setFilterById(downloadId);

                        // downloadManager is the service's static field, set in its onCreate; the
                        // NullPointerException catch below covers the case where it is still null
                        // in this process.
                        Cursor c = DownloadService.downloadManager.query(query);
                        // Check Download Status If Still Exists
                        if (c.moveToFirst()) {
                            FileUtils.chkDownloadStatus(context, c, tempName, downloadId, songNo);
                        } else {
                            // DownloadManager no longer knows this id, so only the temporary file
                            // for the song is checked.
                            FileUtils.checkOneAudioFile(context, tempName, songNo);
                        }
                        c.close();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } else {
            context.stopService(new Intent(context, DownloadService.class));
            this.abortBroadcast();
            // If no Audio File Available stop the service
            Log.e("onReceive", "Service Stopped");
        }
        // Closed on both branches, after every row has been handled.
        cursor.close();
        dbHelper.close();
    }
}
