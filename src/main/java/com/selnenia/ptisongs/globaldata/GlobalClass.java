/*
 * Serves as the application object that holds state shared across screens: the song lists,
 * download flags, the external storage root and the current position. setSongRow and
 * addDownloadedSong let list rows be bound again and again without piling up duplicate songs.
 * isServiceRunning asks the system whether DownloadService is running; the alarm receiver uses it
 * to decide whether to start the service or to check its downloads.
 */
package com.selnenia.ptisongs.globaldata;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.selnenia.ptisongs.models.SongData;
import com.selnenia.ptisongs.services.DownloadService;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("Registered")
public class GlobalClass extends MultiDexApplication {

    public ArrayList<Integer> downloadedIndices = new ArrayList<>();
    public ArrayList<Boolean> isDownloadedList = new ArrayList<>();
    public ArrayList<SongData> songList = new ArrayList<>();
    public ArrayList<SongData> downloadedSongList = new ArrayList<>();
    public int currentPosition = 0;
    public boolean isDownloading = false;
    public String rootPath = "PTI Songs/";
    /**
     * Resolved once when the object is built; assigning rootPath later does not change root.
     */
    public File root = new File(Environment.getExternalStorageDirectory(), rootPath);
    public String zipFileName = "";
    public static boolean testValue = false;
    public static int maxSongLength = 90;
    public static int offlineSongLength = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Keeps one songList entry per row, however often rows are bound: a row that still holds the
     * same song keeps its playing flag, any other row gets the new entry.
     */
    public void setSongRow(int position, SongData song) {
        // Pads the list with this same song until position is in range. For example, with size 2
        // and position 4 it adds three entries at 2, 3 and 4, so the set below cannot go out of
        // bounds.
        while (songList.size() <= position) {
            songList.add(song);
        }
        // Songs are matched by name, not by object; a padded slot holds this same song, so copying
        // the flag changes nothing.
        if (songList.get(position).getName().equals(song.getName())) {
            song.setPlaying(songList.get(position).isPlaying());
        }
        songList.set(position, song);
    }

    /**
     * Adds a song to the player's list once, however often its row is bound.
     */
    public void addDownloadedSong(SongData song) {
        for (SongData listed : downloadedSongList) {
            // The first entry with an equal name ends the method, so at most one song per name is
            // kept.
            if (listed.getName().equals(song.getName())) {
                return;
            }
        }
        downloadedSongList.add(song);
    }

    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the service class name is compared,
        // and the first match returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
