/*
 * Builds the ApiService on the api/ path.
 */
package com.selnenia.ptisongs.services;

public class ApiUtils {

    private static final String BASE_URL = "http://songs-host.example/ptisongs/";
    private static final String API_URL = BASE_URL + "api/";

    /**
     * The download service appends the song name plus .mp3 here.
     */
    public static final String SONG_URL = BASE_URL + "assets/uploads/";


    public static ApiService getApiService() {
        return RetrofitClient.getClient(API_URL).create(ApiService.class);
    }

}
