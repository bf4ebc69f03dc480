package com.selnenia.ptisongs.utils;

/**
 * Converts between player positions in milliseconds, timer labels and seek bar percentages.
 */
public class Utilities {

    /**
     * Formats milliseconds as m:ss, like the "0:00" labels.
     */
    public String milliSecondsToTimer(long milliseconds) {
        long minutes = milliseconds / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        return minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
    }

    /**
     * Share of the song played, 0 to 100; 0 while the total is unknown.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * Position in milliseconds for a seek bar progress of 0 to 100.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }
}
