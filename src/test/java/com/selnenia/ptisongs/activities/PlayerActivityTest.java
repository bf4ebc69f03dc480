/*
 * Tests PlayerActivity with Robolectric. Most tests open the songs list, tap a row, build the
 * player from the intent that tap started, and then check the shared MediaClass.mp through its
 * shadow. setUp serves a, b and c from a temporary folder and copies only a and c into app.root,
 * so b is the one row that is not downloaded. The tests cover play and pause, next and previous,
 * repeat and shuffle, end-of-song completion, the seek bar, the notification shown while the
 * player is away, download-finished broadcasts, the list's play icon, and the release of players
 * left behind.
 */
package com.selnenia.ptisongs.activities;

import static com.selnenia.ptisongs.TestHosts.file;
import static com.selnenia.ptisongs.TestHosts.openSongsList;
import static com.selnenia.ptisongs.TestHosts.row;
import static com.selnenia.ptisongs.TestHosts.songsRecyclerView;
import static com.selnenia.ptisongs.TestHosts.startSongServer;
import static com.selnenia.ptisongs.TestHosts.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.TestHosts;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.globaldata.MediaClass;
import com.selnenia.ptisongs.services.NotificationService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import songserver.SongServer;

/**
 * Jobs 8 to 13. The songs list holds the three bundled songs, then a and c (downloaded) and b
 * (not downloaded): rows chalo, jeetna, banega, a, b, c; the player's list skips b.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The title the player shows for the first bundled row. Next and end-of-song wrap round to it
     * from the last song in the player's list.
     */
    private static final String CHALO = "chalo_chalo_imran_k_sath.mp3";
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so server files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private GlobalClass app;
    private File serverFolder;
    private SongServer server;
    /**
     * Set by tap so a test can build a second or third player from the very same intent and see
     * what state it starts with.
     */
    private Intent playerIntent;

    @Before
    public void setUp() throws Exception {
        // Runs before the application is read, so the test starts from the process state TestHosts
        // prepares.
        TestHosts.freshProcess();
        app = (GlobalClass) RuntimeEnvironment.getApplication();
        serverFolder = temp.newFolder();
        // The server holds all three songs, but only a and c are also put in app.root below. That
        // split is what leaves row 4 (b) undownloaded and out of the player's list.
        for (String name : Arrays.asList("a.mp3", "b.mp3", "c.mp3")) {
            file(serverFolder, name);
        }
        file(app.root, "a.mp3");
        file(app.root, "c.mp3");
        // Started only after the files exist, so the list it serves includes all three.
        server = startSongServer(serverFolder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the row in the songs list and opens the player the tap started. */
    private ActivityController<PlayerActivity> tap(int position) throws Exception {
        // Each call opens a fresh songs list. Rows are 0 chalo, 1 jeetna, 2 banega, 3 a, 4 b, 5 c.
        Activity songs = openSongsList();
        row((AudioSongsActivity) songs, position).performClick();
        // Robolectric records startActivity instead of launching it. The recorded intent is kept
        // in playerIntent and then built and set up, which takes the player through create, start
        // and resume.
        playerIntent = shadowOf(songs).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, playerIntent).setup();
    }

    private void assertPlaysFile(String name) {
        // The expected source is the file's path under app.root. The check fails if the song plays
        // from the server or from any other place.
        assertEquals(DataSource.toDataSource(new File(app.root, name).getPath()), shadowOf(MediaClass.mp).getDataSource());
        assertTrue(MediaClass.mp.isPlaying());
    }

    private static void click(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
    }

    private static void endOfSong() {
        // Fires the completion listener that PlayerActivity set on the current MediaClass.mp, as
        // if the song had reached its end.
        shadowOf(MediaClass.mp).invokeCompletionListener();
    }

    private static int playPauseIcon(AudioSongsActivity songs, int position) {
        // The icon is VISIBLE only on the row of the song now playing, and GONE on the others.
        return row(songs, position).findViewById(R.id.iv_row_song_play_pause).getVisibility();
    }

    @Test
    public void bundledRowPlaysItsRawSongAndDownloadedRowPlaysItsFile() throws Exception {
        // Bundled songs play from a raw resource, so the check uses the resource id rather than a
        // data source. Their titles keep the .mp3 extension.
        PlayerActivity player = tap(0).get();
        assertEquals(CHALO, title(player));
        assertEquals(R.raw.chalo_chalo_imran_k_sath, shadowOf(MediaClass.mp).getSourceResId());
        assertTrue(MediaClass.mp.isPlaying());
        // btnPlay toggles the same MediaPlayer: the first press pauses it and the second resumes
        // it.
        click(player, R.id.btnPlay);
        assertFalse(MediaClass.mp.isPlaying());
        click(player, R.id.btnPlay);
        assertTrue(MediaClass.mp.isPlaying());

        // A downloaded row plays its file from app.root, and its title has no extension.
        player = tap(3).get();
        assertEquals("a", title(player));
        assertPlaysFile("a.mp3");
    }

    @Test
    public void nextAndPreviousStepThroughDownloadedSongsAndWrapAround() throws Exception {
        // Starts at banega, the last bundled song. Next goes to a and then to c, skipping b, and
        // from c it wraps to chalo. Previous from chalo wraps back to c.
        PlayerActivity player = tap(2).get();
        click(player, R.id.btnNext);
        assertEquals("a", title(player));
        assertPlaysFile("a.mp3");
        click(player, R.id.btnNext);
        assertEquals("c", title(player));
        click(player, R.id.btnNext);
        assertEquals(CHALO, title(player));
        click(player, R.id.btnPrevious);
        assertEquals("c", title(player));
        assertPlaysFile("c.mp3");
    }

    @Test
    public void repeatCyclesShuffleExcludesItAndBothComeBackInANewPlayer() throws Exception {
        ActivityController<PlayerActivity> controller = tap(0);
        PlayerActivity player = controller.get();
        // Each repeat press steps isRepeat 0 → 1 → 2 → 0.
        for (int repeat : Arrays.asList(1, 2, 0)) {
            click(player, R.id.btnRepeat);
            assertEquals(repeat, player.isRepeat);
        }
        // Repeat is set to 1 and then shuffle is pressed. Turning shuffle on clears repeat, and
        // the next repeat press clears shuffle, so at most one of the two is on.
        click(player, R.id.btnRepeat);
        click(player, R.id.btnShuffle);
        assertEquals(0, player.isRepeat);
        assertEquals(1, player.isShuffle);
        click(player, R.id.btnRepeat);
        assertEquals(1, player.isRepeat);
        assertEquals(0, player.isShuffle);
        // The player is paused before the next one is built. The new player, built from the same
        // intent, starts with repeat 1.
        controller.pause();

        controller = Robolectric.buildActivity(PlayerActivity.class, playerIntent).setup();
        assertEquals(1, controller.get().isRepeat);
        click(controller.get(), R.id.btnShuffle);
        controller.pause();
        // Turning shuffle on in the second player clears its repeat, and a third player then
        // starts with repeat 0 and shuffle 1.
        player = Robolectric.buildActivity(PlayerActivity.class, playerIntent).setup().get();
        assertEquals(0, player.isRepeat);
        assertEquals(1, player.isShuffle);
    }

    @Test
    public void endOfSongFollowsRepeatAndShuffleOverDownloadedSongs() throws Exception {
        // With repeat 0, each song's end moves on one song: banega → a → c. At the end of c, the
        // last song, nothing wraps: the title stays c and playback stops.
        PlayerActivity player = tap(2).get();
        endOfSong();
        assertEquals("a", title(player));
        assertPlaysFile("a.mp3");
        endOfSong();
        assertEquals("c", title(player));
        endOfSong();
        assertEquals("c", title(player));
        assertFalse(MediaClass.mp.isPlaying());

        // Repeat 1 replays the same song, c, when it ends.
        click(player, R.id.btnRepeat);
        endOfSong();
        assertPlaysFile("c.mp3");
        // Repeat 2 moves from the last song c on to chalo and keeps playing.
        click(player, R.id.btnRepeat);
        endOfSong();
        assertEquals(CHALO, title(player));
        assertTrue(MediaClass.mp.isPlaying());

        // Shuffle picks a random song, so the loop checks only that each of ten picks is one of
        // the five playable songs, never b, and that it plays.
        click(player, R.id.btnShuffle);
        for (int i = 0; i < 10; i++) {
            endOfSong();
            assertTrue(Arrays.asList(CHALO, "jeetna_imran_khan_jeetna.mp3", "banega_naya_pakistan.mp3", "a", "c")
                    .contains(title(player)));
            assertTrue(MediaClass.mp.isPlaying());
        }
    }

    @Test
    public void releasingTheSeekBarSeeksToThatShareAndLabelsShowMinutesAndSeconds() throws Exception {
        // Row 3 is a, a downloaded file, so the shadow player reports a duration for it.
        PlayerActivity player = tap(3).get();
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBarSongs);
        // A progress of 50 is half the bar. Half of a 3000 ms song gives the 1500 ms checked
        // below.
        seekBar.setProgress(50);
        player.onStopTrackingTouch(seekBar);
        // Idling runs the seek that onStopTrackingTouch queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, MediaClass.mp.getCurrentPosition());

        // Advancing the clock 200 ms lets the periodic label update run. The 3000 ms total shows
        // as 0:03, and the 1500 ms position shows as 0:01 because the label keeps whole seconds
        // only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0:03", ((TextView) player.findViewById(R.id.songTotalDurationLabel)).getText().toString());
        assertEquals("0:01", ((TextView) player.findViewById(R.id.songCurrentDurationLabel)).getText().toString());
    }

    @Test
    public void leavingWhilePlayingShowsTheSongInANotificationUntilComingBack() throws Exception {
        ActivityController<PlayerActivity> controller = tap(3);
        // Pausing while a song plays starts NotificationService with the song name in sName.
        // Robolectric only records that start, so the test builds the service from the recorded
        // intent.
        controller.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("a", started.getStringExtra("sName"));
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("a", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // A play_song broadcast carrying another name replaces the notification's title. Idling
        // delivers it.
        app.sendBroadcast(new Intent("play_song").putExtra("sName", "c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Coming back to the player stops the service. Destroying it then leaves the manager with
        // no notifications.
        controller.resume();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void finishedDownloadPlaysWhenThePlayerIsIdleAndAFailedOneShowsAnError() throws Exception {
        PlayerActivity player = tap(3).get();
        // Pauses a, so the player is idle when the download finishes.
        click(player, R.id.btnPlay);
        // b.mp3 is created in app.root before the broadcast, because the player plays the finished
        // download from that file.
        file(app.root, "b.mp3");

        // STATUS true with NAME b.mp3 and POSITION 4 is reported by a toast and makes the idle
        // player switch to b. The title here keeps the file name as sent.
        app.sendBroadcast(new Intent("complete_broadcast").putExtra("STATUS", true).putExtra("FROM", "surah")
                .putExtra("NAME", "b.mp3").putExtra("POSITION", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading  Song:  b.mp3 is finished!", ShadowToast.getTextOfLatestToast());
        assertEquals("b.mp3", title(player));
        assertPlaysFile("b.mp3");

        // STATUS false gives only an error toast naming the song.
        app.sendBroadcast(new Intent("complete_broadcast").putExtra("STATUS", false).putExtra("FROM", "surah")
                .putExtra("NAME", "x.mp3").putExtra("POSITION", 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error Occurred downloading Song x.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPauseIconOfASongsListRowPausesAndResumesTheSharedPlayer() throws Exception {
        PlayerActivity player = tap(0).get();
        // Back from the player starts the songs list. That intent is caught and built so the list
        // shares the running MediaClass.mp.
        player.onBackPressed();
        Intent back = shadowOf(player).getNextStartedActivity();
        AudioSongsActivity songs = Robolectric.buildActivity(AudioSongsActivity.class, back).setup().get();

        // The row's icon toggles the shared player and confirms each change with a toast.
        row(songs, 0).findViewById(R.id.iv_row_song_play_pause).performClick();
        assertFalse(MediaClass.mp.isPlaying());
        assertEquals("Pause", ShadowToast.getTextOfLatestToast());
        row(songs, 0).findViewById(R.id.iv_row_song_play_pause).performClick();
        assertTrue(MediaClass.mp.isPlaying());
        assertEquals("Playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsMarkTheSongNowPlayingAndJoinThePlayersListOnceWhenReboundOrRebuilt() throws Exception {
        PlayerActivity player = tap(2).get();
        // Moves playback from banega to a, so the list built next must mark row 3, not row 2.
        endOfSong();
        player.onBackPressed();
        AudioSongsActivity songs = Robolectric.buildActivity(AudioSongsActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, playPauseIcon(songs, 2));
        assertEquals(View.VISIBLE, playPauseIcon(songs, 3));

        songs.onBackPressed();
        // With a and b gone from the server, the freshly opened list no longer shows the icon on
        // row 3.
        new File(serverFolder, "a.mp3").delete();
        new File(serverFolder, "b.mp3").delete();
        songs = openSongsList();
        assertEquals(View.GONE, playPauseIcon(songs, 3));

        // Rebinding row 1 must not add its song to the player's list a second time. Next from the
        // tapped row 3 still wraps straight to chalo.
        songsRecyclerView(songs).getAdapter().notifyItemChanged(1);
        shadowOf(Looper.getMainLooper()).idle();
        row(songs, 3).performClick();
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(songs).getNextStartedActivity()).setup().get();
        click(player, R.id.btnNext);
        assertEquals(CHALO, title(player));

        // A player opened from PTIAppsActivity's row 2 also builds its list without duplicates, so
        // next again wraps to chalo.
        PTIAppsActivity apps = Robolectric.buildActivity(PTIAppsActivity.class).setup().get();
        ((RecyclerView) apps.findViewById(R.id.recycler_view_songs)).findViewHolderForAdapterPosition(2).itemView.performClick();
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(apps).getNextStartedActivity()).setup().get();
        click(player, R.id.btnNext);
        assertEquals(CHALO, title(player));
    }

    @Test
    public void playersOfSongsLeftBehindAreReleasedAndNoUpdateOutlivesThePlayer() throws Exception {
        ActivityController<PlayerActivity> controller = tap(0);
        PlayerActivity player = controller.get();
        // Keeps each MediaPlayer before next replaces MediaClass.mp. Both a playing player and a
        // paused one must end in the END state, that is, released.
        MediaPlayer first = MediaClass.mp;
        click(player, R.id.btnNext);
        MediaPlayer second = MediaClass.mp;
        click(player, R.id.btnPlay);
        click(player, R.id.btnNext);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        click(player, R.id.btnPlay);
        // Destroying the activity while it plays must leave no message 0 queued on mHandler, so no
        // update runs after the player is gone.
        controller.pause().stop().destroy();
        assertFalse(player.mHandler.hasMessages(0));
    }
}
