package com.selnenia.ptisongs.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.selnenia.ptisongs.globaldata.Constants;

import java.io.File;
import java.util.HashMap;

/**
 * File checks for downloads under Constants.rootPath. A download is recorded with the temp name
 * "temp_" + name and ends as name + ".mp3".
 */
public class FileUtils {
    private static final String TEMP_PREFIX = "temp_";

    /**
     * Reads the status column of a DownloadManager row into the five Constants.CHK_* flags; a
     * failed download's partial file is deleted.
     */
    public static HashMap<String, Boolean> chkDownloadStatus(Context context, Cursor cursor, String tempName, int downloadId, int songNo) {
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        HashMap<String, Boolean> chkMap = new HashMap<>();
        chkMap.put(Constants.CHK_RUNNING, status == DownloadManager.STATUS_RUNNING);
        chkMap.put(Constants.CHK_PAUSED, status == DownloadManager.STATUS_PAUSED);
        chkMap.put(Constants.CHK_FAILED, status == DownloadManager.STATUS_FAILED);
        chkMap.put(Constants.CHK_SUCCESSFUL, status == DownloadManager.STATUS_SUCCESSFUL);
        chkMap.put(Constants.CHK_PENDING, status == DownloadManager.STATUS_PENDING);
        if (status == DownloadManager.STATUS_FAILED) {
            new File(Constants.rootPath, tempName).delete();
        }
        return chkMap;
    }

    /**
     * Returns whether the finished song file is there, and deletes the partial file left under
     * the temp name.
     */
    public static boolean checkOneAudioFile(Context context, String tempName, int songNo) {
        new File(Constants.rootPath, tempName).delete();
        return new File(Constants.rootPath, tempName.replaceFirst(TEMP_PREFIX, "") + Constants.extMp3).exists();
    }

    /**
     * Gives a file downloaded under its temp name the song's own name; nothing happens when no
     * such file is there.
     */
    public static void renameAudioFile(String tempName, String songName) {
        File tempFile = new File(Constants.rootPath, tempName);
        if (tempFile.exists()) {
            tempFile.renameTo(new File(Constants.rootPath, songName));
        }
    }

    /**
     * Deletes every temp file left in the app folder.
     */
    public static void deleteTempFiles() {
        File[] files = Constants.rootPath.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(TEMP_PREFIX)) {
                file.delete();
            }
        }
    }
}
