/*
 * Drives the push-message service under Robolectric, first with a data-only bundle and then with a
 * notification bundle, and reads what it posted through the shadow notification manager. It also
 * checks the stored notification counter and sends every posted content intent, including two from
 * the download service, to see which activity each one starts.
 */
package com.selnenia.ptisongs.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.selnenia.ptisongs.activities.AudioSongsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 17: a push message with a notification payload posts a notification; every notification
 * that opens the songs list still opens it after another one was tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void notificationPayloadPostsOneNotificationThatOpensTheSongsList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Pref_PTI_Songs", Context.MODE_PRIVATE).edit().putInt("notification_id", 4).commit();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle data = new Bundle();
        data.putString("score", "1");
        service.onMessageReceived(new RemoteMessage(data));
        // A bundle without notification keys must post nothing.
        assertEquals(0, shadowOf(manager).size());

        Bundle message = new Bundle();
        // This flag marks the bundle as a notification message, so the title and body keys below
        // become its notification.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "New song");
        message.putString("gcm.notification.body", "Listen now");
        service.onMessageReceived(new RemoteMessage(message));

        // The counter was seeded with 4, so the service is expected to add one and post under id
        // 5.
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("New song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen now", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AudioSongsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("notification", opens.getStringExtra("notification"));
        // The incremented counter must also be saved, so the next message gets a fresh id.
        assertEquals(5, app.getSharedPreferences("Pref_PTI_Songs", Context.MODE_PRIVATE).getInt("notification_id", 0));
        assertEquals(1, shadowOf(manager).size());

        // Reposting the same message and adding two download notifications puts several older
        // notifications beside newer ones before any is tapped.
        service.onMessageReceived(new RemoteMessage(message));
        DownloadService downloads = Robolectric.buildService(DownloadService.class).create().get();
        downloads.showDownloadNotification("Downloading Complete", "a.mp3");
        downloads.showDownloadNotification("Downloading Complete", "b.mp3");
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            posted.contentIntent.send();
            // Each send starts one activity, and the next started activity is taken per
            // notification, so each intent is checked on its own.
            assertEquals(AudioSongsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
