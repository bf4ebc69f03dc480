package com.selnenia.ptisongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.globaldata.MediaClass;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import songserver.SongServer;

/** What the host does for the tests: a fresh process's statics, the network, the song server. */
public final class TestHosts {
    private TestHosts() {
    }

    /** The statics a new process would start with; Robolectric keeps them between tests. */
    public static void freshProcess() {
        AudioSongsActivity.songsList.clear();
        MediaClass.mp = new android.media.MediaPlayer();
        MediaClass.play = 0;
        MediaClass.isPlayingAudio = false;
        Constants.rootPath = new File(Environment.getExternalStorageDirectory(), Constants.rootFolderName);
    }

    /** Points the JVM's HTTP proxy, and so the app's song server URL, at this port on loopback. */
    public static void useSongServerPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static SongServer startSongServer(File folder) throws IOException {
        SongServer server = new SongServer(folder, 0).start();
        useSongServerPort(server.getPort());
        return server;
    }

    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static File file(File folder, String name) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** Runs the main looper, giving background threads time, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
