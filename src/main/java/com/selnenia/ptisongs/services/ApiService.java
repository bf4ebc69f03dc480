/*
 * Declares the Retrofit call that POSTs to Songlist/all and parses the reply as a Song.
 */
package com.selnenia.ptisongs.services;

import com.selnenia.ptisongs.models.Song;

import retrofit2.Call;
import retrofit2.http.POST;

public interface ApiService {

    @POST("Songlist/all")
    Call<Song> getAllSongs();

}
