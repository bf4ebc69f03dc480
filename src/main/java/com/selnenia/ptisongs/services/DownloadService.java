package com.selnenia.ptisongs.services;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.recievers.ServiceAlarmReceiver;
import com.selnenia.ptisongs.utils.FileUtils;

import java.util.Calendar;

/**
 * Foreground-less service that queues song downloads with DownloadManager, tracks them in the
 * database, and stops itself when none remain.
 */
public class DownloadService extends Service {
    private static final String TAG = "DOWNLOAD_SERVICE";
    private BroadcastReceiver downloadReceiver = new MyDownloadReceiver();
    private BroadcastReceiver newSongDownload = new SongDownloadReceiver();
    private long downloadReference;
    /**
     * Static so ServiceAlarmReceiver can query downloads; it stays null until this service has
     * been created in the process.
     */
    public static DownloadManager downloadManager;
    /**
     * The alarm is both scheduled and cancelled with this request code and the same intent;
     * changing one side leaves the other unable to find the alarm.
     */
    private int alarmId = 1234;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered once per service, as onDestroy unregisters each once; a second start command
        // must not make each broadcast handled twice.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(newSongDownload, new IntentFilter(Constants.BroadcastActionDownload));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // Schedule the repeating alarm that checks whether the service is still running
            chkServiceRunning();
            // Extract values sent by intent to Download audio
            if (intent != null && intent.hasExtra("ANAME")) {
                extractValues(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY makes the system recreate the service with a null intent, and the watchdog
        // restarts it with no song, which is why extractValues is guarded.
        return START_STICKY;
    }

    /**
     * Every call replaces the alarm with the same request code, so repeated start commands leave
     * one alarm.
     */
    public void chkServiceRunning() {
        // Fires every 10 seconds, starting 5 seconds from now, to check if the Service is still Running
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5); // Now + 5
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From Android 4.4 the system may batch and delay repeating alarms, so 10000 ms is a lower
        // bound, not an exact interval.
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),
                10000,   // milli secs
                PendingIntent.getBroadcast(
                getApplicationContext(),
                alarmId,
                new Intent(getApplicationContext(), ServiceAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * Must build a PendingIntent equal to the one in chkServiceRunning, same request code and
     * target, or cancel finds nothing.
     */
    public void cancelChkServiceRunning() {
        PendingIntent newPending = PendingIntent.getBroadcast(getApplicationContext(), alarmId, new Intent(getApplicationContext(), ServiceAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(newPending);
        newPending.cancel();
    }

    public void extractValues(Intent intent) {
        String songName = intent.getStringExtra("NAME");
        // -1 marks a missing position, the same sentinel sendDataToActivity uses.
        int songPosition = intent.getIntExtra("POSITION", -1);
        String getAudioName = intent.getStringExtra("ANAME");

        // With extra ANAME = "song1", temp name is "temp_song1" and the file is "song1.mp3".
        String audioTempName = "temp_" + getAudioName;
        String audioName = getAudioName + ".mp3";
        // Never empty since SONG_URL is prepended, so the check below always passes.
        String audioUrl = ApiUtils.SONG_URL + audioName;
        if (!audioUrl.equals("")) {
            Log.i(TAG, "Audio Name: " + audioName);
            Log.i(TAG, "Temp Audio Name: " + audioTempName);
            Log.i(TAG, "Audio Url: " + audioUrl);
            downloadSong(songPosition, songName, audioName, audioTempName, audioUrl);
        }
    }

    public void downloadSong(int songPosition, String songName, String audioName, String audioTempName, String audioUrl) {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        dbHelper.getWritableDatabase();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audioUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle("Downloading . . . ");
        request.setDescription(audioName);
        // Files land in the public folder "PTI Songs/" on external storage under the final .mp3
        // name.
        request.setDestinationInExternalPublicDir(Constants.rootFolderName, audioName);
        try {
            // enqueue may throw, for example when external storage is unavailable; nothing is
            // recorded in that case.
            downloadReference = downloadManager.enqueue(request);
            Log.i(TAG, "New Download: " + downloadReference);
            // Insert data to database for use when Service destroy/killed
            dbHelper.insertDownloadSong((int) downloadReference, songPosition, audioName, audioTempName);
        } catch (Exception e) {
            e.printStackTrace();
            sendDataToActivity(false, audioName, songName, songPosition);
            // Stops only when no other downloads are pending, so a single failure does not cancel
            // others.
            Cursor cursor = dbHelper.getAllDownloads();
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "On Service stopSelf");
                stopSelf();
            }
            cursor.close();
        }
        dbHelper.close();
    }

    /**
     * Removes every still-pending download and its partial file, then refreshes the song list and
     * notifies the user.
     */
    @Override
    public void onDestroy() {
        cancelChkServiceRunning();
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        dbHelper.getWritableDatabase();
        Cursor cursor = dbHelper.getAllDownloads();
        String audioName = null;
        if (cursor.moveToFirst()) {

            do {
                int downloadID = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_ID));
                int songNo = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NO));
                String tempName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TEMP_NAME));
                audioName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NAME));
                // Removing by narrowed int id relies on ids staying below 2^31.
                downloadManager.remove(downloadID);
                FileUtils.checkOneAudioFile(getApplicationContext(), tempName, songNo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException if a receiver was
            // never registered.
            unregisterReceiver(newSongDownload);
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioSongsActivity.songsList.clear();
        // Only a songs list that is still open is refreshed; a finished one's new adapter would
        // empty the player's downloadedSongList, and none exists after a restart by the system.
        if (AudioSongsActivity.audioSongsActivity != null && !AudioSongsActivity.audioSongsActivity.isFinishing()) {
            AudioSongsActivity.audioSongsActivity.getSongsData();
        }

        // audioName is the last row's song name, or null when no rows remained.
        showDownloadNotification("Downloading Complete", audioName);

        Toast.makeText(getApplicationContext(), "DownLoading Completed!", Toast.LENGTH_LONG).show();

        FileUtils.deleteTempFiles();
        super.onDestroy();
        Log.d(TAG, "Service onDestroy");
    }

    public void showDownloadNotification(String title, String message) {
        Intent intent = new Intent(this, AudioSongsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is shared by every notification that opens the songs list, so the intent
        // must stay usable after one of them is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.app_icon_64x64)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Same preference file and key as MyFirebaseMessagingService, so both share one increasing
        // notification id.
        SharedPreferences mPreferences = getSharedPreferences("Pref_PTI_Songs", MODE_PRIVATE);
        int notificationId = mPreferences.getInt("notification_id", 0);

        if (notificationManager != null) {
            notificationId += 1;
            notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
        }

        // Save last notification ID to avoid replacing current notification by new one
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putInt("notification_id", notificationId);
        mEditor.apply();
    }

    /**
     * Reports an archive result to the activity and stops the service if no song downloads are
     * pending.
     */
    public void unzipStatus(boolean status) {
        GlobalClass globalClass = ((GlobalClass) getApplication());
        globalClass.isDownloading = false;
        sendDataToActivity(status, "zip", "", -1);
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        dbHelper.getWritableDatabase();
        Cursor cursor = dbHelper.getAllDownloads();
        if (!cursor.moveToFirst()) {
            Log.e(TAG, "On unzipStatus stopSelf");
            stopSelf();
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Handles DownloadManager completion broadcasts for downloads from any app, matching them to
     * rows by id.
     */
    class MyDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String tempName = "";
            int rowId = -1;
            int songPosition = -1;
            String songName = "";
            // -1 when the extra is absent.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
            dbHelper.getWritableDatabase();
            Cursor cursor = dbHelper.getAllDownloads();

            if (cursor.moveToFirst()) {
                int ref;
                // Walks rows until download_id equals the narrowed reference; if none matches, the
                // cursor ends past the last row and nothing is read, so rowId stays -1.
                do {
                    ref = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_ID));
                } while (ref != (int) referenceId && cursor.moveToNext());
                if (ref == (int) referenceId) {
                    // The table _id, not the DownloadManager id, because it is passed to delete by
                    // COLUMN_ID.
                    rowId = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID));
                    songPosition = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NO));
                    songName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NAME));
                    tempName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TEMP_NAME));
                }
            }
            cursor.close();

            // Only rows with a .mp3 song name are renamed and reported; other rows are just
            // deleted. The broadcast also comes for a failed download, which is reported failed.
            if (rowId != -1 && songName.contains(".mp3")) {
                Cursor status = downloadManager.query(new DownloadManager.Query().setFilterById(referenceId));
                boolean successful = status.moveToFirst() && FileUtils.chkDownloadStatus(context, status, tempName, (int) referenceId, songPosition).get(Constants.CHK_SUCCESSFUL);
                status.close();
                if (successful) {
                    // Method for Renaming Audio File
                    FileUtils.renameAudioFile(tempName, songName);
                    // Audio File Downloaded Successfully
                    Log.e("On Service", "Downloading Complete");
                }
                sendDataToActivity(successful, "surah", songName, songPosition);
            }

            // Method for Deleting this row from Database
            dbHelper.deleteDownloadedSong(DatabaseHelper.COLUMN_ID, rowId);

            // Method to Check if No Data Available in Database
            Cursor cursor1 = dbHelper.getAllDownloads();
            if (!cursor1.moveToFirst()) {
                // If No Audio File Available stop the Service
                Log.e("On Service", "stopSelf");
                stopSelf();
            }
            cursor1.close();
            dbHelper.close();
        }
    }

    /**
     * Broadcasts STATUS, FROM, NAME and POSITION under complete_broadcast; from is, for example,
     * "zip" or "surah".
     */
    public void sendDataToActivity(boolean status, String from, String songName, int songPosition) {
        Intent intent = new Intent(Constants.BroadcastActionComplete);
        intent.putExtra("STATUS", status);
        intent.putExtra("FROM", from);
        intent.putExtra("NAME", songName);
        intent.putExtra("POSITION", songPosition);
        sendBroadcast(intent);
    }

    /**
     * Lets the activity queue further downloads while the service is running, via
     * downloading_broadcast.
     */
    class SongDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receive data to Download audio from activity
            if (intent != null) {
                extractValues(intent);
            }
        }
    }
}
