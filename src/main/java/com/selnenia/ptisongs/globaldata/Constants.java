/*
 * Holds app-wide names: the broadcast actions passed between the download service and activities,
 * the song folder, the mp3 extension, the download table's field names and the status keys.
 */
package com.selnenia.ptisongs.globaldata;

import android.os.Environment;

import java.io.File;

public class Constants {
    /**
     * Set once by the static block to the folder rootFolderName under external storage, when the
     * class is first loaded.
     */
    public static File rootPath = null;
    public static final String BroadcastActionComplete = "complete_broadcast";
    /**
     * The download service's SongDownloadReceiver listens for this action and queues the song
     * named in its extras.
     */
    public static final String BroadcastActionDownload = "downloading_broadcast";
    public static final String BroadcastActionPlaySong = "play_song";
    public static String rootFolderName = "PTI Songs/";
    public static final String folderName = "PTI Songs";
    public static String extMp3 = ".mp3";
    public static final int MAX_INDEX = 65;

    static {
        rootPath = new File(Environment.getExternalStorageDirectory(), rootFolderName);
    }

    public static final String DB_NAME = "download_db";
    public static final String TBL_DOWNLOADS = "tbl_downloads";
    public static final String FLD_ID = "_id";
    public static final String FLD_DOWNLOAD_ID = "download_id";
    public static final String FLD_SONG_NO = "song_no";
    public static final String FLD_SONG_NAME = "song_name";
    public static final String FLD_TEMP_NAME = "temp_name";
    /**
     * Keys of the status map returned by FileUtils.chkDownloadStatus; the download service reads
     * CHK_SUCCESSFUL from it.
     */
    public static final String CHK_RUNNING = "chk_running";
    public static final String CHK_PAUSED = "chk_paused";
    public static final String CHK_FAILED = "chk_failed";
    public static final String CHK_SUCCESSFUL = "chk_successful";
    public static final String CHK_PENDING = "chk_pending";

}
