/*
 * Holds one song's display name, mp3 file name, path, download and playing flags, and list
 * position. Each constructor leaves some fields at their defaults: nameMp3 stays null unless the
 * four-argument String constructor is used, and position stays 0 unless it is given. isPlaying
 * always starts false and is changed only through setPlaying.
 */
package com.selnenia.ptisongs.models;

public class SongData {
    private String name;
    private String nameMp3;
    private String path;
    private boolean isDownloaded;
    private int position;
    /**
     * GlobalClass.setSongRow copies this flag onto a new object for the same song name, so a
     * rebound row keeps its playing state.
     */
    private boolean isPlaying;

    public SongData(String name, String path, boolean isDownloaded) {
        this.name = name;
        this.path = path;
        this.isDownloaded = isDownloaded;
    }

    /**
     * The only constructor that sets nameMp3.
     */
    public SongData(String name, String nameMp3, String path, boolean isDownloaded) {
        this.name = name;
        this.nameMp3 = nameMp3;
        this.path = path;
        this.isDownloaded = isDownloaded;
    }

    public SongData(String name, String path, boolean isDownloaded, int position) {
        this.name = name;
        this.path = path;
        this.isDownloaded = isDownloaded;
        this.position = position;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getNameMp3() {
        return nameMp3;
    }

    public void setNameMp3(String nameMp3) {
        this.nameMp3 = nameMp3;
    }
}
