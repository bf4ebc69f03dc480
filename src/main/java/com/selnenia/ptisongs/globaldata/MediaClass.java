/*
 * Holds one process-wide MediaPlayer and its playback flags as static fields.
 */
package com.selnenia.ptisongs.globaldata;

import android.media.MediaPlayer;

public class MediaClass {
    public static MediaPlayer mp = new MediaPlayer();
    public static boolean isPlayingAudio = false;
    public static int play = 0;
}
