/*
 * Shows a list of songs and lets the user download, play or pause them, with banner and
 * interstitial ads. onCreate wires the views and ads and then calls getSongsData. getSongsData
 * reuses the static songsList if it has entries, asks the server when online, or otherwise builds
 * the list from the bundled mp3 names plus mp3 files found under the app's root folder. Every path
 * ends in setRecyclerAdapter, which fills the parallel name arrays, rebuilds the shared download
 * flags in GlobalClass and attaches the inner adapter. Leaving goes through goBackInterstitial, so
 * a loaded interstitial is shown before returning to MainActivity.
 */
package com.selnenia.ptisongs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.globaldata.MediaClass;
import com.selnenia.ptisongs.models.Song;
import com.selnenia.ptisongs.models.SongData;
import com.selnenia.ptisongs.services.ApiService;
import com.selnenia.ptisongs.services.ApiUtils;
import com.selnenia.ptisongs.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AudioSongsActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity instance: getSongsData reuses whatever it still holds,
     * and only goBack empties it before leaving.
     */
    public static List<Song.Data> songsList = new ArrayList<>();
    /**
     * Set in onCreate to the newest instance and kept until another instance replaces it.
     */
    public static AudioSongsActivity audioSongsActivity;
    private static final String TAG = "AUDIO_SGS_ACTIVITY";
    private AdView mAdView;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private Utils mUtils;
    private Button buttonRetry;
    private ProgressBar progressBar;
    private ApiService mApiService;
    private TextView textViewNoInternet;
    /**
     * Parallel arrays indexed like songsList at the moment setRecyclerAdapter ran; the download
     * dialog reads both by row position.
     */
    private String songNames[], mpFiles[];
    private InterstitialAd mInterstitialAd;
    private GlobalClass globalClassContext;

    /**
     * Parallel to availableSongMp3 by index; only availableSongMp3 is read in the code below.
     */
    String availableSongNames[] = {"Chalo Chalo Imran Ke Sath", "Jeetna Imran Khan Jeetna", "Banega Naya Pakistan"};
    /**
     * Its length becomes offlineSongLength, so these entries always take the first positions in
     * every list built here.
     */
    String availableSongMp3[] = {"chalo_chalo_imran_k_sath.mp3", "jeetna_imran_khan_jeetna.mp3", "banega_naya_pakistan.mp3"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_songs);
        audioSongsActivity = this;

        mUtils = new Utils(this);
        mApiService = ApiUtils.getApiService();
        globalClassContext = (GlobalClass) getApplication();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackInterstitial();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_author);
        textViewNoInternet = (TextView) findViewById(R.id.tv_no_internet);
        buttonRetry = (Button) findViewById(R.id.btn_retry);
        recyclerView = (RecyclerView) findViewById(R.id.songsRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("notification")) {
                String value = extras.getString("notification");
                Log.d(TAG, "Contains: " + value);
            }
        }

        // Must be set before getSongsData, because both setDownloadedSongsList and the adapter
        // treat positions below this count as bundled and never check storage for them.
        globalClassContext.offlineSongLength = availableSongMp3.length;
        getSongsData();
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSongsData();
            }
        });

        // load banner ad
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Visibility is decided once, from connectivity at creation; the ad load above is issued
        // either way.
        if (mUtils.isInternetConnected(this)) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        // Interstitial ad shown when leaving the screen
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        // init AdRequest
        AdRequest adRequestInter = new AdRequest.Builder().build();
        // Begin loading your interstitial
        mInterstitialAd.loadAd(adRequestInter);
        // Set up an InterstitialAd.AdListener
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing the interstitial finishes the back navigation that showed it, so leaving
                // always ends in goBack whether or not an ad appeared.
                goBack();
            }
        });
    }

    private void goBack() {
        // Emptying the shared list makes the next visit fetch or scan again instead of reusing
        // these entries.
        songsList.clear();
        startActivity(new Intent(AudioSongsActivity.this, MainActivity.class));
        finish();
    }

    private void goBackInterstitial() {
        // If the ad has not finished loading, the user leaves at once rather than waiting for it.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            goBack();
        }
    }

    @Override
    public void onBackPressed() {
        goBackInterstitial();
    }

    public void getSongsData() {
        // Clears any earlier offline message first, so a retry starts from a clean screen.
        mUtils.hideNoInternetMessage(textViewNoInternet, buttonRetry);

        // A list kept from an earlier load wins over both network and storage; only an empty list
        // triggers the server call or the local scan.
        if (songsList.size() > 0) {
            setRecyclerAdapter();
        } else if (mUtils.isInternetConnected(this)) {
            hitAllSongsAPI();
        } else {
            setListDataAndAdapter();
        }
    }

    /**
     * Every loading path ends here, so this is where the arrays, the download flags and the
     * adapter are all rebuilt together from songsList.
     */
    private void setRecyclerAdapter() {

        songNames = new String[songsList.size()];
        mpFiles = new String[songsList.size()];

        for (int i = 0; i < songsList.size(); i++) {
            songNames[i] = songsList.get(i).getName();
            // Both arrays take getName(), so each mpFiles entry holds the same string as the
            // matching songNames entry.
            mpFiles[i] = songsList.get(i).getName();
        }
        // Has to run before the adapter is built: row binding calls isDownloadedList.set(position,
        // ...), which needs one entry per row already in place.
        setDownloadedSongsList();

        SongsRecyclerAdapter songsRecyclerAdapter = new SongsRecyclerAdapter(AudioSongsActivity.this, songsList);
        songsRecyclerAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(songsRecyclerAdapter);
    }

    /**
     * Offline path: songsList is rebuilt from scratch, so any earlier contents are dropped.
     */
    private void setListDataAndAdapter() {
        songsList.clear();

        // bundled songs first, then the mp3 files found on storage
        for (int i = 0; i < availableSongMp3.length; i++) {
            songsList.add(new Song.Data(availableSongMp3[i]));
        }

        // Returns null when the scan throws, for example when the root folder is missing; then
        // only the bundled songs are listed.
        ArrayList<HashMap<String, String>> storedSongs = getPlayList(globalClassContext.root + "/");
        Log.d(TAG, "downloadedSongsList.size: " + (storedSongs != null ? storedSongs.size() : 0));

        if (storedSongs != null) {
            for (int i = 0; i < storedSongs.size(); i++) {
                String name = storedSongs.get(i).get("file_name");
                String path = storedSongs.get(i).get("file_path");
                // The path below the root is kept, so rows and the player find files in subfolders.
                songsList.add(new Song.Data(path.substring(globalClassContext.root.getAbsolutePath().length() + 1)));
                Log.d(TAG, " name =" + name + " path = " + path);
            }
        }
        setRecyclerAdapter();
    }

    /**
     * Fetches the song list from the server and puts the bundled songs in front of it.
     * Falls back to the local list on any failure.
     */
    private void hitAllSongsAPI() {
        // Each branch of the callback hides this bar again before showing a list.
        progressBar.setVisibility(View.VISIBLE);
        mApiService.getAllSongs().enqueue(new Callback<Song>() {
            @Override
            public void onResponse(@NonNull Call<Song> call, @NonNull Response<Song> response) {
                if (response.body() != null) {
                    if (response.isSuccessful()) {
                        // Only a body whose status is "success" is used; any other status falls
                        // back to the local list.
                        if (response.body().getStatus().equals("success")) {
                            List<Song.Data> serverSongs = response.body().getData();

                            // Inserting at index j keeps the bundled songs in their own order
                            // ahead of the server entries: with three bundled songs and server
                            // list [s1, s2], the result is [b0, b1, b2, s1, s2].
                            for (int j = 0; j < availableSongMp3.length; j++) {
                                serverSongs.add(j, new Song.Data(availableSongMp3[j]));
                            }

                            // Replaces the static list with the server's list object rather than
                            // copying into it, so the adapter and later visits use this instance.
                            songsList = serverSongs;
                            setRecyclerAdapter();
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            setListDataAndAdapter();
                        }
                    } else {
                        // An HTTP error code is only logged; the user still gets the local list.
                        int responseCode = response.code();
                        progressBar.setVisibility(View.GONE);
                        setListDataAndAdapter();
                        Log.d(TAG, "responseCode: " + responseCode);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    setListDataAndAdapter();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Song> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Network failures fall back the same way, so the screen is never left without a
                // list.
                setListDataAndAdapter();
                if (t != null) {
                    Log.d(TAG, "error: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Rebuilds isDownloadedList with one flag per mpFiles entry and downloadedIndices with the
     * positions flagged true. With offlineSongLength 3 and five entries, positions 0 to 2 are
     * always true, and 3 and 4 are true only if root/<name> exists.
     */
    private void setDownloadedSongsList() {
        globalClassContext.isDownloadedList.clear();
        globalClassContext.downloadedIndices.clear();

        for (int i = 0; i < mpFiles.length; i++) {
            // The short-circuit means bundled positions never touch storage; the stored name is
            // checked as-is, without ".mp3" added, unlike the row binding, which tries both forms.
            if (i < globalClassContext.offlineSongLength || isFileExists(globalClassContext.root + "/" + mpFiles[i])) {
                globalClassContext.isDownloadedList.add(true);
                globalClassContext.downloadedIndices.add(i);
            } else {
                globalClassContext.isDownloadedList.add(false);
            }
        }
    }

    private boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Walks rootPath depth-first and returns one map per .mp3 file with keys "file_name" and
     * "file_path". When a subfolder's scan returns null, the files collected so far are returned
     * and the remaining entries are not visited.
     */
    ArrayList<HashMap<String, String>> getPlayList(String rootPath) {
        ArrayList<HashMap<String, String>> fileList = new ArrayList<>();
        try {
            File rootFolder = new File(rootPath);
            File[] files = rootFolder.listFiles(); // null for a missing directory; the catch then returns null
            for (File file : files) {
                if (file.isDirectory()) {
                    // The subfolder is scanned twice, once for the null check and once for the
                    // results that get added.
                    if (getPlayList(file.getAbsolutePath()) != null) {
                        fileList.addAll(getPlayList(file.getAbsolutePath()));
                    } else {
                        return fileList;
                    }
                } else {
                    // The suffix test is case-sensitive, so a file ending in ".MP3" is skipped.
                    if (file.getName().endsWith(".mp3")) {
                        HashMap<String, String> song = new HashMap<>();
                        song.put("file_path", file.getAbsolutePath());
                        song.put("file_name", file.getName());
                        fileList.add(song);
                    }
                }
            }
            return fileList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Binds songsList rows and chooses, per row, between the download icon and play/pause,
     * recording each row's state in GlobalClass.songList and downloadedSongList.
     */
    public class SongsRecyclerAdapter extends RecyclerView.Adapter<SongsRecyclerAdapter.MyViewHolder> {
        private static final String TAG = "SONGS_ADAPTER";
        private Context mContext;
        private List<Song.Data> myList;
        /**
         * Unfiltered copy taken at construction; filter always rebuilds the visible list from this
         * copy.
         */
        private List<Song.Data> searchList;
        private GlobalClass globalClassContext;

        public SongsRecyclerAdapter(Context context, List<Song.Data> list) {
            this.mContext = context;
            // Keeps the list reference it was given, so filter's clear and add change the
            // activity's songsList as well.
            this.myList = list;
            this.searchList = new ArrayList<>();
            this.searchList.addAll(myList);
            globalClassContext = (GlobalClass) context.getApplicationContext();
            // Cleared once per adapter; binding then adds each downloaded row's song once.
            globalClassContext.downloadedSongList.clear();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_song, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            final Song.Data songAtPosition = myList.get(position);
            // Shows one-based numbering: position 0 is shown as "1.".
            holder.textViewNumber.setText(position + 1 + ".");
            holder.textViewSongName.setText(songAtPosition.getName());
            holder.textViewSongDuration.setText(songAtPosition.getDuration());
            // The duration text is set but the view is always hidden.
            holder.textViewSongDuration.setVisibility(View.GONE);

            // check downloaded files
            if (position > globalClassContext.offlineSongLength - 1) {
                // A row counts as downloaded if either root/<name>.mp3 or root/<name> exists,
                // which covers names stored with or without the extension.
                if (!isFileExists(globalClassContext.root + "/" + songAtPosition.getName() + ".mp3")
                        && !isFileExists(globalClassContext.root + "/" + songAtPosition.getName())) {
                    holder.imageViewPlayPause.setVisibility(View.GONE);
                    holder.imageViewDownload.setVisibility(View.VISIBLE);

                    // One entry per row, which the click handlers read by adapter position.
                    globalClassContext.setSongRow(position, new SongData(songAtPosition.getName(), songAtPosition.getName(), false));
                } else {
                    playPauseDownloadedSong(holder.imageViewDownload, holder.imageViewPlayPause, songAtPosition, position);
                }
            } else {
                playPauseDownloadedSong(holder.imageViewDownload, holder.imageViewPlayPause, songAtPosition, position);
            }

            // on row click
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bundled rows always open the player as "Offline"; other rows open it only
                    // when a file is found, and otherwise show the download dialog.
                    if (position > globalClassContext.offlineSongLength - 1) {
                        if (isFileExists(globalClassContext.root + "/" + songAtPosition.getName() + ".mp3")) {
                            Log.d(TAG, "Downloaded");
                            viewClickPlaySong(holder.textViewSongName, position, "Downloaded");
                        } else if (isFileExists(globalClassContext.root + "/" + songAtPosition.getName())) {
                            Log.d(TAG, "Downloaded File");
                            viewClickPlaySong(holder.textViewSongName, position, "Downloaded File");
                        } else {
                            // Show download dialog
                            Log.d(TAG, "Not Downloaded");
                            DownloadDialogFragment downloadDialogFragment = new DownloadDialogFragment();
                            Bundle bundle = new Bundle();
                            // The dialog gets the title and file name from the parallel arrays
                            // built in setRecyclerAdapter, taken at the same position.
                            bundle.putString("SURAHNAME", songNames[position]);
                            bundle.putInt("POSITION", position);
                            bundle.putString("ANAME", mpFiles[position]);
                            downloadDialogFragment.setArguments(bundle);
                            downloadDialogFragment.show(getSupportFragmentManager(), "download");
                        }
                    } else {
                        Log.d(TAG, "Offline");
                        viewClickPlaySong(holder.textViewSongName, position, "Offline");
                    }
                }
            });

            // on imageView play/pause song
            holder.imageViewPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "MediaClass.play: " + MediaClass.play);
                    Log.d(TAG, "MediaClass.isPlayingAudio: " + MediaClass.isPlayingAudio);

                    // Pauses only when this row's entry is flagged as playing and the player
                    // reports that it is playing; any other combination goes to the start branch.
                    if (globalClassContext.songList.get(position).isPlaying() && MediaClass.mp.isPlaying()) {
                        MediaClass.mp.pause();
                        MediaClass.play = 0;
                        MediaClass.isPlayingAudio = false;
                        Toast.makeText(mContext, "Pause", Toast.LENGTH_SHORT).show();

                        // show play icon
                        globalClassContext.songList.get(position).setPlaying(false);
                        holder.imageViewPlayPause.setImageResource(R.drawable.ic_action_play);
                    } else {
                        // The flag and icon switch to pause even when the start call below is
                        // skipped.
                        globalClassContext.songList.get(position).setPlaying(true);
                        holder.imageViewPlayPause.setImageResource(R.drawable.ic_action_pause);
                        // Starts only when both globals say nothing is playing, so a tap while
                        // audio is already flagged only changes the icon and flag.
                        if (MediaClass.play == 0 && !MediaClass.isPlayingAudio) {
                            MediaClass.mp.start();
                            MediaClass.play = 1;
                            MediaClass.isPlayingAudio = true;
                            Toast.makeText(mContext, "Playing", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the current list, which shrinks after filtering.
            return myList.size();
        }

        /**
         * Case-insensitive substring match using the default locale; an empty query restores the
         * full snapshot. For example, "naya" keeps only "banega_naya_pakistan.mp3" among the
         * bundled entries.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            myList.clear();
            if (charText.length() == 0) {
                myList.addAll(searchList);
            } else {
                for (Song.Data wp : searchList) {
                    if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        myList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Marks a row as playable: it hides the download icon, records the song as downloaded in
         * both shared lists, and shows play/pause only for an entry flagged as playing.
         */
        private void playPauseDownloadedSong(ImageView imageViewDownload, ImageView imageViewPlayPause,
                                             Song.Data songAtPosition, int position) {
            imageViewDownload.setVisibility(View.GONE);
            globalClassContext.setSongRow(position, new SongData(songAtPosition.getName(), songAtPosition.getName(), true));

            globalClassContext.addDownloadedSong(new SongData(songAtPosition.getName(), songAtPosition.getName(), true));
            // Needs isDownloadedList to have at least position + 1 entries, which
            // setDownloadedSongsList provides for the list it was built from.
            globalClassContext.isDownloadedList.set(position, true);
            // Reads this row's entry, which keeps its playing flag while the row holds the same song.
            if (globalClassContext.songList.get(position).isPlaying()) {
                // The null check lets the icon fall back to play when there is nothing to ask.
                if (MediaClass.mp != null && MediaClass.mp.isPlaying()) {
                    imageViewPlayPause.setImageResource(R.drawable.ic_action_pause);
                } else {
                    imageViewPlayPause.setImageResource(R.drawable.ic_action_play);
                }
                imageViewPlayPause.setVisibility(View.VISIBLE);
            } else {
                imageViewPlayPause.setVisibility(View.GONE);
            }
        }

        /**
         * Stops any current audio by rewinding and pausing, clears both play globals, and passes
         * the row's state to PlayerActivity before closing this screen.
         */
        private void viewClickPlaySong(TextView textViewSongName, int position, String type) {
            if (MediaClass.mp.isPlaying()) {
                MediaClass.mp.seekTo(0);
                MediaClass.mp.pause();
            }
            MediaClass.isPlayingAudio = false;
            MediaClass.play = 0;
            Intent intent = new Intent(mContext, PlayerActivity.class);
            // Reads the playing flag from songList at this position to tell the player whether the
            // song was marked as playing.
            if (globalClassContext.songList.get(position).isPlaying()) {
                intent.putExtra("PLAYING", 1);
            } else {
                intent.putExtra("PLAYING", 0);
            }
            intent.putExtra("TYPE", type);
            intent.putExtra("ACTIVITY", "songs");
            intent.putExtra("POSITION", position);
            // Passes the title as displayed, which after filtering may not match songNames at the
            // same position.
            intent.putExtra("NAME", textViewSongName.getText());
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
        }

        /**
         * Looks up the row's views once so that binding only sets text, icons and visibility.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView imageViewIcon, imageViewDownload, imageViewPlayPause;
            TextView textViewNumber, textViewSongName, textViewSongDuration;

            public MyViewHolder(View view) {
                super(view);
                this.view = view;
                imageViewIcon = view.findViewById(R.id.iv_row_song);
                imageViewDownload = view.findViewById(R.id.iv_row_song_download);
                imageViewPlayPause = view.findViewById(R.id.iv_row_song_play_pause);
                textViewNumber = view.findViewById(R.id.tv_row_song_count);
                textViewSongName = view.findViewById(R.id.tv_row_song_name);
                textViewSongDuration = view.findViewById(R.id.tv_row_song_duration);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
    }
}
