/*
 * Receives cloud messages, logs their data and notification payloads, and for each message that
 * has a notification payload posts a local notification. Tapping it opens AudioSongsActivity. A
 * message with only a data payload is logged and then dropped. Notification ids come from the
 * notification_id counter in the Pref_PTI_Songs preferences, which
 * DownloadService.showDownloadNotification also advances, so messages and download notices keep
 * taking fresh ids.
 */
package com.selnenia.ptisongs.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Assigned in onMessageReceived before sendNotification runs; sendNotification reads it and
     * needs it set.
     */
    private SharedPreferences mPreferences;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        mPreferences = getSharedPreferences("Pref_PTI_Songs", MODE_PRIVATE);

        // Check if message contains a data payload. //
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload. //

        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }


        // Without a notification payload there is no title or body to show, so the method ends
        // here.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) {
            return;
        }


        String title = notification.getTitle();
        String msg = notification.getBody();

        Log.d(TAG, "title: " + title);
        Log.d(TAG, "body: " + msg);
        sendNotification(title, msg);

    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String title, String msg) {
        Intent intent = new Intent(this, AudioSongsActivity.class);

        // The opened activity receives the extra notification, which it can check to tell that a
        // notification launched it.
        intent.putExtra("notification", "notification");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every notification shares request code 0, so the intent must stay usable after a tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id comes from string resources, the same one DownloadService uses.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Get last notification ID and increase it for new notification
        int notificationId = mPreferences.getInt("notification_id", 0);

        // Each message takes the next id. For example, a stored 4 gives 5 and 5 is saved, so the
        // next message shows as 6 beside it instead of replacing it. If the manager is null, the
        // id is saved unchanged.
        if (notificationManager != null) {
            notificationId += 1;
            notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
        }

        // Save last notification ID to avoid replacing current notification by new one //

        SharedPreferences.Editor mEditor = mPreferences.edit();

        // apply writes in the background; the new value is visible to the next read in this
        // process straight away.
        mEditor.putInt("notification_id", notificationId);
        mEditor.apply();

    }
}
