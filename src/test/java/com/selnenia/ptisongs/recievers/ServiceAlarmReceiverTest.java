/*
 * Checks the repeating alarm DownloadService sets. Each test first starts the service for song a
 * at position 3, which queues one download and one database row and schedules the alarm. fireAlarm
 * then fires that alarm by hand, as Android would when it falls due. The tests check that each
 * tick restarts the service while rows are pending, that it checks downloads and deletes a failed
 * request's partial file while the service runs, and that it stops the service once no rows
 * remain.
 */
package com.selnenia.ptisongs.recievers;

import static com.selnenia.ptisongs.TestHosts.downloadServiceRuns;
import static com.selnenia.ptisongs.TestHosts.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selnenia.ptisongs.TestHosts;
import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.services.DownloadService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Job 7: the repeating alarm that DownloadService sets watches over the pending downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHosts.LegacyStorageRequest.class)
public class ServiceAlarmReceiverTest {
    private GlobalClass app;

    @Before
    public void setUp() {
        TestHosts.freshProcess();
        app = (GlobalClass) RuntimeEnvironment.getApplication();
        // NAME, POSITION and ANAME describe the song to download.
        Intent download = new Intent(app, DownloadService.class)
                .putExtra("NAME", "a").putExtra("POSITION", 3).putExtra("ANAME", "a");
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // Cleared so that getNextStartedService in a test returns only starts caused by the alarm,
        // not the setUp start.
        shadowOf(app).clearStartedServices();
    }

    /** What Android does when the alarm is due. */
    private void fireAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next alarm the shadow holds, which is the one the service scheduled. Idling
        // then runs the receiver's work on the main looper.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restartsTheServiceAtEveryTickWhileRowsArePending() {
        fireAlarm();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A second tick restarts the service again, since the row is still pending.
        fireAlarm();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void restartedServiceQueuesNoSongAndEndsWithNoSongsListOpen() {
        fireAlarm();
        ServiceController<DownloadService> restarted = Robolectric.buildService(DownloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertEquals(1, new DatabaseHelper(app).getDownloadCount());

        // Destroying the restarted service removes the pending request from DownloadManager.
        restarted.destroy();
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void checksEachDownloadWhileTheServiceRunsAndDeletesFailedPartialFiles() throws Exception {
        // While the service runs, a tick checks the downloads instead of starting the service.
        downloadServiceRuns();
        File partial = file(app.root, "temp_a");
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the one queued in setUp. With its status failed, its temp_a file is deleted
        // and no service is started.
        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);

        fireAlarm();

        assertFalse(partial.exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopsTheServiceWhenNoRowsRemain() {
        downloadServiceRuns();
        // Deletes the only row, the one whose DOWNLOAD_ID is 0, the first request's id. With no
        // rows left, the next tick stops the service.
        new DatabaseHelper(app).deleteDownloadedSong(DatabaseHelper.DOWNLOAD_ID, 0);

        fireAlarm();

        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
