/*
 * Robolectric tests of the songs list. Each test resets the process statics, then serves songs
 * through SongServer, a hand-made HttpServer, or no network, opens AudioSongsActivity and compares
 * the static songsList with the expected names. Online, the rows are the three bundled songs
 * followed by the server's songs without ".mp3". On a failed request or offline, the rows after
 * the bundled songs are the mp3 files under the app folder, named by their path with the
 * extension. The row views are then checked for the download icon and for the file the player is
 * given.
 */
package com.selnenia.ptisongs.activities;

import static com.selnenia.ptisongs.TestHosts.file;
import static com.selnenia.ptisongs.TestHosts.goOffline;
import static com.selnenia.ptisongs.TestHosts.loaded;
import static com.selnenia.ptisongs.TestHosts.openSongsList;
import static com.selnenia.ptisongs.TestHosts.row;
import static com.selnenia.ptisongs.TestHosts.songsRecyclerView;
import static com.selnenia.ptisongs.TestHosts.startSongServer;
import static com.selnenia.ptisongs.TestHosts.useSongServerPort;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.TestHosts;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.globaldata.MediaClass;
import com.selnenia.ptisongs.models.Song;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import songserver.SongServer;

/** Jobs 2, 3, 4 and 19: the songs list online and offline, row state and the filter. */
@RunWith(RobolectricTestRunner.class)
public class AudioSongsActivityTest {
    /**
     * The bundled songs, in the order the list shows them first; unlike server rows, they keep
     * ".mp3".
     */
    private static final List<String> BUNDLED = Arrays.asList("chalo_chalo_imran_k_sath.mp3",
            "jeetna_imran_khan_jeetna.mp3", "banega_naya_pakistan.mp3");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File serverFolder;
    private File appFolder;
    private SongServer server;

    @Before
    public void setUp() throws Exception {
        TestHosts.freshProcess();
        serverFolder = temp.newFolder("server");
        // The app's own folder, where local and downloaded songs are looked for.
        appFolder = ((GlobalClass) RuntimeEnvironment.getApplication()).root;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Reads the activity's static songsList, which the filter test shows is the same list the
     * filter narrows.
     */
    private static List<String> rows() {
        List<String> names = new ArrayList<>();
        for (Song.Data data : AudioSongsActivity.songsList) {
            names.add(data.getName());
        }
        return names;
    }

    private static List<String> bundledThen(String... names) {
        List<String> expected = new ArrayList<>(BUNDLED);
        expected.addAll(Arrays.asList(names));
        return expected;
    }

    /**
     * Position counts the three bundled rows first, so the first server or local song is at 3.
     */
    private static int downloadIcon(AudioSongsActivity activity, int position) {
        return row(activity, position).findViewById(R.id.iv_row_song_download).getVisibility();
    }

    @Test
    public void onlineListsBundledSongsThenServerSongs() throws Exception {
        // b is created before a, yet the expected rows are a, b.
        file(serverFolder, "b.mp3");
        file(serverFolder, "a.mp3");
        server = startSongServer(serverFolder);

        openSongsList();

        assertEquals(bundledThen("a", "b"), rows());
    }

    @Test
    public void serverFailuresFallBackToLocalList() throws Exception {
        file(appFolder, "local.mp3");
        // The handler waits on this latch before answering, so the test can see the spinner while
        // the request is still pending.
        final CountDownLatch answer = new CountDownLatch(1);
        HttpServer otherStatus = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        otherStatus.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A 200 answer whose status is not success must be treated as a failure, so its song x
            // never appears.
            byte[] body = "{\"status\":\"failed\",\"data\":[{\"name\":\"x\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        otherStatus.start();
        useSongServerPort(otherStatus.getAddress().getPort());
        AudioSongsActivity activity = Robolectric.buildActivity(AudioSongsActivity.class).setup().get();
        // Checked before countDown, while the answer is still held back.
        assertEquals("loading", View.VISIBLE, activity.findViewById(R.id.progress_author).getVisibility());
        answer.countDown();
        loaded(activity);
        otherStatus.stop(0);
        assertEquals("status not success", bundledThen("local.mp3"), rows());

        // This SongServer serves a folder that does not exist; the assertion label names the case
        // HTTP 500.
        server = startSongServer(new File(serverFolder, "missing"));
        openSongsList();
        assertEquals("HTTP 500", bundledThen("local.mp3"), rows());
        server.stop();

        // The server is already stopped, so the request cannot connect, and the list falls back
        // the same way.
        openSongsList();
        assertEquals("no server", bundledThen("local.mp3"), rows());
    }

    @Test
    public void offlineListsBundledSongsThenMp3FilesUnderAppFolder() throws Exception {
        file(appFolder, "x.mp3");
        // Files in subfolders are listed by their path under the app folder, while notes.txt is
        // left out.
        file(appFolder, "sub/y.mp3");
        file(appFolder, "notes.txt");
        goOffline();

        AudioSongsActivity activity = openSongsList();

        List<String> rows = rows();
        assertEquals(BUNDLED, rows.subList(0, 3));
        // Compared as sets, since the test does not fix the order in which files are found on
        // disk.
        assertEquals(new HashSet<>(Arrays.asList("x.mp3", "sub/y.mp3")), new HashSet<>(rows.subList(3, rows.size())));
        int inSubfolder = rows.indexOf("sub/y.mp3");
        // A file already on disk shows no download icon.
        assertEquals(View.GONE, downloadIcon(activity, inSubfolder));
        row(activity, inSubfolder).performClick();
        // Starts the player with the intent that the row click sent.
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The player must be given the full path, subfolder included.
        assertEquals(DataSource.toDataSource(new File(appFolder, "sub/y.mp3").getPath()), shadowOf(MediaClass.mp).getDataSource());
    }

    @Test
    public void onlyRowsNotOnDiskShowTheDownloadIcon() throws Exception {
        file(serverFolder, "a.mp3");
        file(serverFolder, "b.mp3");
        // a is both on disk and on the server, while b is only on the server.
        file(appFolder, "a.mp3");
        server = startSongServer(serverFolder);

        AudioSongsActivity activity = openSongsList();

        // Position 0 is a bundled song, 3 is a (on disk) and 4 is b (not on disk), so only b shows
        // the icon.
        assertEquals(View.GONE, downloadIcon(activity, 0));
        assertEquals(View.GONE, downloadIcon(activity, 3));
        assertEquals(View.VISIBLE, downloadIcon(activity, 4));
    }

    @Test
    public void filterKeepsMatchingRowsAndEmptyTextRestoresAll() throws Exception {
        goOffline();
        AudioSongsActivity activity = openSongsList();
        AudioSongsActivity.SongsRecyclerAdapter adapter = (AudioSongsActivity.SongsRecyclerAdapter)
                songsRecyclerView(activity).getAdapter();

        // Matching ignores case: "NAYA" keeps only banega_naya_pakistan.mp3.
        adapter.filter("NAYA");
        assertEquals(Arrays.asList("banega_naya_pakistan.mp3"), rows());
        // Empty text restores every row, in the original order.
        adapter.filter("");
        assertEquals(BUNDLED, rows());
    }
}
