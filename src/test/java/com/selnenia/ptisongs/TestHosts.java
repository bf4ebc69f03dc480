package com.selnenia.ptisongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.selnenia.ptisongs.activities.PlayerActivity;
import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.globaldata.MediaClass;
import com.selnenia.ptisongs.services.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import songserver.SongServer;

/** What the host does for the tests: a fresh process's statics, the network, the song server. */
public final class TestHosts {
    private TestHosts() {
    }

    /**
     * The statics a new process would start with, which Robolectric keeps between tests, and a
     * media decoder that gives every song three seconds.
     */
    public static void freshProcess() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioSongsActivity.songsList.clear();
        AudioSongsActivity.audioSongsActivity = null;
        GlobalClass.offlineSongLength = 0;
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

    /** The phone's download provider, whose enabled state the download dialog asks for. */
    public static void installDownloadProvider() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(provider);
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

    /** Opens the songs list as a user does and waits until its list is shown. */
    public static AudioSongsActivity openSongsList() throws Exception {
        AudioSongsActivity.songsList.clear();
        return loaded(Robolectric.buildActivity(AudioSongsActivity.class).setup().get());
    }

    public static AudioSongsActivity loaded(final AudioSongsActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.progress_author).getVisibility() == View.GONE
                        && songsRecyclerView(activity).getAdapter() != null;
            }
        });
        return activity;
    }

    public static RecyclerView songsRecyclerView(AudioSongsActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.songsRecyclerView);
    }

    /** What Android reports while DownloadService runs: it is among the running services. */
    public static void downloadServiceRuns() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /** The song title the player shows. */
    public static String title(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.txtSongTitle)).getText().toString();
    }

    /** The bound row at this position of the songs list. */
    public static View row(AudioSongsActivity activity, int position) {
        return songsRecyclerView(activity).findViewHolderForAdapterPosition(position).itemView;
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

    /**
     * Android lets an app that targets below 29 (legacy storage) download into a folder of its own
     * on external storage; Robolectric refuses any folder that is not a standard one. This does
     * what Android does for such an app: the folder is made under the external storage root.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File folder = new File(Environment.getExternalStorageDirectory(), dirType);
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }
}
