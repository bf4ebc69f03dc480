package com.selnenia.ptisongs.models;

import java.util.List;

/**
 * The song server's answer to Songlist/all, as Gson reads it: a status and the list of songs.
 */
public class Song {
    private String status;
    private List<Data> data;

    public String getStatus() {
        return status;
    }

    public List<Data> getData() {
        return data;
    }

    /**
     * One song of the list; name is the file name on the server without ".mp3".
     */
    public static class Data {
        private String name;
        private String duration;

        public Data(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getDuration() {
            return duration;
        }
    }
}
