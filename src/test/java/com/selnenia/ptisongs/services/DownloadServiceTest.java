/*
 * Tests downloading songs through the songs list, the download dialog, the storage permission and
 * DownloadService, against Robolectric's DownloadManager shadow and a local song server.
 * Robolectric only records service starts and never fetches files. So the helpers do Android's
 * part: startedService builds the service from the recorded intent, answerPermissionRequest grants
 * the permission, and completeDownload copies the served file to the request's destination and
 * sends the completion broadcast. The tests then check the app's broadcasts, notifications,
 * pending database rows, toasts and list rows.
 */
package com.selnenia.ptisongs.services;

import static com.selnenia.ptisongs.TestHosts.downloadServiceRuns;
import static com.selnenia.ptisongs.TestHosts.file;
import static com.selnenia.ptisongs.TestHosts.goOffline;
import static com.selnenia.ptisongs.TestHosts.loaded;
import static com.selnenia.ptisongs.TestHosts.openSongsList;
import static com.selnenia.ptisongs.TestHosts.row;
import static com.selnenia.ptisongs.TestHosts.startSongServer;
import static com.selnenia.ptisongs.TestHosts.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.TestHosts;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.selnenia.ptisongs.activities.PlayerActivity;
import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.GlobalClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import songserver.SongServer;

/** Jobs 5, 6 and 18: downloading a song from the songs list through DownloadService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHosts.LegacyStorageRequest.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private GlobalClass app;
    private SongServer server;
    private DownloadManager downloadManager;

    @Before
    public void setUp() throws Exception {
        TestHosts.freshProcess();
        // Called before the application is read, so the download provider is in place when
        // DownloadManager is fetched.
        TestHosts.installDownloadProvider();
        app = (GlobalClass) RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File serverFolder = temp.newFolder();
        // a.mp3 gets known text so a test can check that the downloaded file holds exactly those
        // bytes.
        Files.write(new File(serverFolder, "a.mp3").toPath(), "song a".getBytes(StandardCharsets.UTF_8));
        file(serverFolder, "b.mp3");
        server = startSongServer(serverFolder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static DialogFragment tapRow(AudioSongsActivity activity, int position) {
        row(activity, position).performClick();
        // Idling lets the dialog fragment commit, so it can be found by its tag "download".
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("download");
    }

    private static Button downloadButton(DialogFragment dialog) {
        return (Button) dialog.getView().findViewById(R.id.btn_surah_audio);
    }

    private void grantStoragePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** What Android does once the user grants the permission the dialog asked for. */
    private void answerPermissionRequest(Activity activity) {
        grantStoragePermission();
        // Uses the request code the activity itself asked with, so its permission callback accepts
        // the answer.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android does for startService: the service is created and given the intent. */
    private ServiceController<DownloadService> startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails at once if the recorded start was not for DownloadService.
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static int pendingRows() {
        // A new helper each call reads the current number of download rows. A row is removed once
        // its download is reported.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getDownloadCount();
    }

    /** What DownloadManager does: fetch the request's URL into its destination, then report it. */
    private void completeDownload(long id) throws Exception {
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
        // Reads from the request's URI, which points at the local song server, and writes to its
        // destination path, as DownloadManager would.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
             OutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
            in.transferTo(out);
        }
        // The status is set before the broadcast because the service reads it when the broadcast
        // arrives. A failed status instead yields STATUS false, as the last test shows.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        reportDownload(id);
    }

    /** DownloadManager's completion broadcast, which it sends for a failed download as well. */
    private void reportDownload(long id) {
        // EXTRA_DOWNLOAD_ID names the request. An id that matches no queued request changes
        // nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent song(Intent intent, String name, int position) {
        return intent.putExtra("NAME", name).putExtra("POSITION", position).putExtra("ANAME", name);
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last broadcast with that action, or null if there was none. The assertNull
        // checks rely on the null.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The most recent notification is at index size - 1. This throws if no notification was
        // posted.
        return shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
    }

    @Test
    public void tappedSongDownloadsThroughTheServiceAndTheListShowsItDownloaded() throws Exception {
        AudioSongsActivity activity = openSongsList();
        // Row 3 is a. The download button asks for storage permission, which is answered here.
        downloadButton(tapRow(activity, 3)).performClick();
        answerPermissionRequest(activity);

        ServiceController<DownloadService> service = startedService();
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(0);
        // The request fetches a.mp3 from the server's uploads path and writes straight to
        // app.root/a.mp3, the file the player reads.
        assertEquals("http://songs-host.example/ptisongs/assets/uploads/a.mp3", shadowOf(request).getUri().toString());
        File song = new File(app.root, "a.mp3");
        assertEquals(song.getAbsolutePath(), shadowOf(request).getDestination().getPath());
        // While the download is in flight, one database row is pending.
        assertEquals(1, pendingRows());

        completeDownload(0);

        Intent complete = lastBroadcast("complete_broadcast");
        // The complete broadcast carries STATUS true, the file name with .mp3, and the row
        // position 3. The row is deleted, and the service stops itself once none remain.
        assertTrue(complete.getBooleanExtra("STATUS", false));
        assertEquals("a.mp3", complete.getStringExtra("NAME"));
        assertEquals(3, complete.getIntExtra("POSITION", -1));
        assertEquals("song a", new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8));
        assertEquals(0, pendingRows());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service.destroy();
        // After reloading, row 3's download icon is GONE, and the service's teardown has posted
        // "Downloading Complete".
        loaded(activity);
        assertEquals(View.GONE, row(activity, 3).findViewById(R.id.iv_row_song_download).getVisibility());
        assertEquals("Downloading Complete", lastNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void secondDownloadReachesTheRunningServiceByBroadcast() throws Exception {
        // Granted up front so the button starts the service without a permission request.
        grantStoragePermission();
        AudioSongsActivity activity = openSongsList();
        downloadButton(tapRow(activity, 3)).performClick();
        startedService();
        downloadServiceRuns();

        // A second download while the service runs starts no service. It reaches the service as a
        // downloading_broadcast, which queues request 1 and a second row.
        downloadButton(tapRow(activity, 4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("b", lastBroadcast("downloading_broadcast").getStringExtra("ANAME"));
        assertEquals("http://songs-host.example/ptisongs/assets/uploads/b.mp3",
                shadowOf(shadowOf(downloadManager).getRequest(1)).getUri().toString());
        assertEquals(2, pendingRows());
    }

    @Test
    public void downloadEndingWhileThePlayerIsOpenKeepsThePlayersSongs() throws Exception {
        grantStoragePermission();
        // The list is built through a controller so it can be destroyed while the player stays
        // open.
        ActivityController<AudioSongsActivity> list = Robolectric.buildActivity(AudioSongsActivity.class).setup();
        AudioSongsActivity activity = loaded(list.get());
        downloadButton(tapRow(activity, 3)).performClick();
        ServiceController<DownloadService> service = startedService();
        row(activity, 0).performClick();
        ActivityController<PlayerActivity> player =
                Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The list is gone before the download ends, so it plays no part in what the player
        // receives.
        list.pause().stop().destroy();

        completeDownload(0);
        service.destroy();
        loaded(activity);

        player.pause();
        // Previous from chalo, the first song, wraps to the end of the player's list. The download
        // that just finished is there, titled a.mp3.
        player.get().findViewById(R.id.btnPrevious).performClick();
        assertEquals("a.mp3", title(player.get()));
    }

    @Test
    public void noNetworkOrDisabledDownloadManagerStartsNoService() throws Exception {
        grantStoragePermission();
        AudioSongsActivity activity = openSongsList();
        // The dialog is opened while online. Going offline before the press makes the button show
        // a toast instead of starting the service.
        DialogFragment dialog = tapRow(activity, 3);
        goOffline();
        downloadButton(dialog).performClick();
        assertEquals("No Network Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Disabling the downloads provider package makes the button show an alert and start no
        // service.
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        downloadButton(tapRow(activity, 3)).performClick();
        assertEquals("Download Manager is Off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dialogShowsRunningDownloadInProgressAndFinishesHostForFinishedOne() throws Exception {
        grantStoragePermission();
        AudioSongsActivity activity = openSongsList();
        downloadButton(tapRow(activity, 3)).performClick();
        startedService();
        // While the request runs, reopening the dialog disables the button and shows the progress
        // text.
        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_RUNNING);

        Button button = downloadButton(tapRow(activity, 3));
        assertFalse(button.isEnabled());
        assertEquals("Download Song in progress... ", button.getText().toString());

        // Once the request has succeeded, tapping the row finishes the list with RESULT_OK instead
        // of offering the download again.
        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        tapRow(activity, 3);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void serviceTeardownRemovesPendingDownloadsAndTempFilesAndNotifies() throws Exception {
        grantStoragePermission();
        AudioSongsActivity activity = openSongsList();
        downloadButton(tapRow(activity, 3)).performClick();
        ServiceController<DownloadService> service = startedService();
        // Two temp_ files in app.root: temp_a for the queued song and temp_old, which matches no
        // request.
        File partial = file(app.root, "temp_a");
        File leftover = file(app.root, "temp_old");

        // Teardown removes the queued request, deletes both temp_ files, and posts the completion
        // notification.
        service.destroy();

        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertFalse(partial.exists());
        assertFalse(leftover.exists());
        loaded(activity);
        assertEquals("Downloading Complete", lastNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachRequestIsQueuedOnceAndOnlyItsOwnSuccessfulDownloadIsReportedDone() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                song(new Intent(app, DownloadService.class), "a", 3)).create().startCommand(0, 1);
        // A second startCommand on the same service and a downloading_broadcast each queue one
        // song, giving three rows for three songs.
        service.withIntent(song(new Intent(app, DownloadService.class), "b", 4)).startCommand(0, 2);
        app.sendBroadcast(song(new Intent("downloading_broadcast"), "c", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pendingRows());

        // Id 7 belongs to no request, so no row is removed and no complete broadcast is sent.
        reportDownload(7);
        assertEquals(3, pendingRows());
        assertNull(lastBroadcast("complete_broadcast"));

        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        // A failed request is still reported with STATUS false and its file name, and its row is
        // removed: 3 → 2.
        reportDownload(0);
        assertFalse(lastBroadcast("complete_broadcast").getBooleanExtra("STATUS", true));
        assertEquals("a.mp3", lastBroadcast("complete_broadcast").getStringExtra("NAME"));
        assertEquals(2, pendingRows());
    }
}
