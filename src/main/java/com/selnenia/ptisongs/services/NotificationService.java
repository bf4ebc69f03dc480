/*
 * A started, unbound service that keeps an ongoing notification for the current song.
 * onStartCommand posts it from the intent's sName and sArtist extras, but only when START_PLAY is
 * true. A receiver registered in onCreate reposts it for each play_song broadcast. Both paths go
 * through showNotification under one id, so a new song replaces the old notification instead of
 * adding a second one. onDestroy unregisters the receiver and cancels that id.
 */
package com.selnenia.ptisongs.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.globaldata.Constants;

/**
 * Shows the song that keeps playing after the player screen is left, follows the player's
 * play_song broadcasts, and takes the notification down when stopped.
 */
public class NotificationService extends Service {
    private static final String TAG = "NOTIFICATION_SERVICE";
    public static final String START_PLAY = "START_PLAY";
    /**
     * Used by both notify and cancel; if the two ids differ, the notification stays up after the
     * service stops.
     */
    private static final int NOTIFICATION_ID = 101;
    private BroadcastReceiver playSongReceiver = new PlaySongReceiver();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(playSongReceiver, new IntentFilter(Constants.BroadcastActionPlaySong));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // The null check and the false default mean a start without START_PLAY posts nothing; only
        // a later broadcast would.
        if (intent != null && intent.getBooleanExtra(START_PLAY, false)) {
            showNotification(intent.getStringExtra("sName"), intent.getStringExtra("sArtist"));
        }
        // If the process is killed, the service is not recreated, so the notification is not
        // brought back.
        return START_NOT_STICKY;
    }

    private void showNotification(String songName, String artistName) {
        // setOngoing(true) keeps the user from swiping it away, so the cancel in onDestroy is what
        // removes it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.app_icon_64x64)
                        .setContentTitle(songName)
                        .setContentText(artistName)
                        .setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // When getSystemService returns null, the notification is silently skipped.
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(playSongReceiver);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    /**
     * The player sends the next song's name under play_song while this service runs.
     */
    class PlaySongReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives a null title or text, and the notification is still posted.
            showNotification(intent.getStringExtra("sName"), intent.getStringExtra("sArtist"));
        }
    }
}
