/*
 * Shows a vertical list of bundled songs and a two-column grid of related apps, with a banner ad
 * and an interstitial ad shown on leaving. As each song row is bound, it writes entries into
 * GlobalClass's songList and downloadedSongList. Those entries set the play/pause icon and let a
 * tap open PlayerActivity, so this screen shares its play state with the player through
 * GlobalClass and MediaClass. Back and the toolbar arrow both go through goBackInterstitial. If an
 * interstitial is loaded, it is shown and closing it calls goBack. Otherwise goBack runs directly,
 * starting MainActivity and finishing this screen.
 */
package com.selnenia.ptisongs.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.globaldata.MediaClass;
import com.selnenia.ptisongs.models.PTIApp;
import com.selnenia.ptisongs.models.Song;
import com.selnenia.ptisongs.models.SongData;
import com.selnenia.ptisongs.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class PTIAppsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerViewSongs;
    private RecyclerView recyclerView;
    private SongsAdapter adapterSong;
    private PTIAppsAdapter adapter;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptiapps);
        
        // Used only for the connectivity check that decides whether the banner is visible.
        mUtils = new Utils(PTIAppsActivity.this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_apps_activity);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackInterstitial();
            }
        });

        recyclerViewSongs = findViewById(R.id.recycler_view_songs);
        recyclerViewSongs.setHasFixedSize(true);
        recyclerViewSongs.setLayoutManager(new LinearLayoutManager(this));
        // The song list is built before the adapter, and getSongsData also sets the offline song
        // count as a side effect.
        adapterSong = new SongsAdapter(PTIAppsActivity.this, getSongsData());
        recyclerViewSongs.setAdapter(adapterSong);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Apps are laid out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new PTIAppsAdapter(PTIAppsActivity.this, getAppData());
        recyclerView.setAdapter(adapter);

        //load ads
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is requested even when offline. Its visibility depends only on connectivity
        // at creation time.
        mAdView.loadAd(adRequest);

        if (mUtils.isInternetConnected(PTIAppsActivity.this)) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Closing the interstitial continues the back navigation that showed it.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                goBack();
            }
        });
    }

    /**
     * Builds one entry per audio file name. Only audioNames decides the entries and the offline
     * count, which is three here.
     */
    private List<Song.Data> getSongsData() {
        List<Song.Data> list = new ArrayList<>();
        String[] songsNames = new String[] {"Chalo Chalo Imran Ke Sath",
                "Jeetna Imran Khan Jeetna",
                "Banega Naya Pakistan"};
        String[] audioNames = new String[] {"chalo_chalo_imran_k_sath.mp3", "jeetna_imran_khan_jeetna.mp3","banega_naya_pakistan.mp3"};
        // The player plays positions below this count from the bundled songs, as on the songs list.
        GlobalClass.offlineSongLength = audioNames.length;
        for (int i = 0; i < audioNames.length; i++) {
            Song.Data data = new Song.Data(audioNames[i]);
            // Inserting at index i appends, because i always equals the list's current size.
            list.add(i, data);
        }
        return list;
    }

    /**
     * The icon, name and package arrays are read in parallel up to icons.length. The name and
     * package arrays therefore need at least as many entries as icons, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private List<PTIApp> getAppData() {
        List<PTIApp> list = new ArrayList<>();
        int[] icons = new int[] {R.drawable.ic_app_pti_flex_maker, R.drawable.ic_app_pti_stickers, R.drawable.ic_app_flag_wrapper, R.drawable.ic_app_zipper_lock};
        String[] names = new String[] {"PTI Flex Maker", "PTI Stickers - Banners", "PTI Flag Wrapper", "PTI Zipper Lock Screen"};
        String[] packageNames = new String[] {
                "com.pti.flex.banner.maker.urdu2018",
                "com.websyntecx.pti.photo.frame",
                "com.websyntecx.pti.flag",
                "com.websyntecx.pti.zipperlock"};
        for (int i = 0; i < icons.length; i++) {
            PTIApp p = new PTIApp();
            p.setIcon(icons[i]);
            p.setName(names[i]);
            p.setPackageName(packageNames[i]);
            list.add(p);
        }
        return list;
    }

    /**
     * Starts MainActivity and finishes this activity, so back does not return here.
     */
    private void goBack() {
        Intent intent = new Intent(PTIAppsActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * If no interstitial has loaded yet, the screen leaves at once instead of waiting for one.
     */
    private void goBackInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            goBack();
        }
    }

    /**
     * Replaces the default back behaviour so every exit passes through the interstitial check.
     */
    @Override
    public void onBackPressed() {
        goBackInterstitial();
    }

    /**
     * Song rows are tied to the shared GlobalClass lists and the MediaClass player, so a row's
     * state outlives this screen.
     */
    public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.MyViewHolder> {

        private static final String TAG = "SONGS_ADAPTER";
        private Context mContext;
        private List<Song.Data> myList;
        private List<Song.Data> searchList;
        private GlobalClass globalClassContext;

        class MyViewHolder extends RecyclerView.ViewHolder {

            View view;
            ImageView imageViewIcon;
            ImageView imageViewDownload;
            ImageView imageViewPlayPause;
            TextView textViewNumber;
            TextView textViewSongName;
            TextView textViewSongDuration;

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

        /**
         * The context's application must be GlobalClass, or the cast below throws
         * ClassCastException.
         */
        public SongsAdapter(Context mContext, List<Song.Data> myList) {
            this.mContext = mContext;
            this.myList = myList;
            searchList = new ArrayList<Song.Data>();
            searchList.addAll(myList);
            globalClassContext = (GlobalClass) mContext.getApplicationContext();
            // The player's list is this screen's songs alone, not those another screen added.
            globalClassContext.downloadedSongList.clear();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.row_song, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            final Song.Data song = myList.get(position);

            // The int sum is computed before the string join, so position 0 shows "1." rather than
            // "01.".
            holder.textViewNumber.setText(position+1 + ".");
            holder.textViewSongName.setText(song.getName());
            holder.textViewSongDuration.setText(song.getDuration());
            // Duration and download icon are hidden because these songs ship with the app.
            holder.textViewSongDuration.setVisibility(View.GONE);

            holder.imageViewDownload.setVisibility(View.GONE);

            // One songList entry per row, which the lookups below index by adapter position, and
            // each song once in the player's list.
            globalClassContext.setSongRow(position, new SongData(song.getName(), song.getName(), true));
            globalClassContext.addDownloadedSong(new SongData(song.getName(), song.getName(), true));

            // The play/pause icon shows only on the row flagged as playing. It shows pause while
            // the player runs and play otherwise, and a null player counts as not running.
            if (globalClassContext.songList.get(position).isPlaying()) {
                if (MediaClass.mp != null && MediaClass.mp.isPlaying()) {
                    holder.imageViewPlayPause.setImageResource(R.drawable.ic_action_pause);
                } else {
                    holder.imageViewPlayPause.setImageResource(R.drawable.ic_action_play);
                }
                holder.imageViewPlayPause.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewPlayPause.setVisibility(View.GONE);
            }

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only rows whose songList entry reports downloaded open the player. Taps on
                    // other rows do nothing.
                    if (globalClassContext.songList.get(position).isDownloaded()) {
                        // A running player is rewound and paused, and play and isPlayingAudio are
                        // reset, so the player screen starts from a stopped state.
                        if (MediaClass.mp.isPlaying()) {
                            MediaClass.mp.seekTo(0);
                            MediaClass.mp.pause();
                        }
                        //starting player activity
                        MediaClass.isPlayingAudio = false;
                        MediaClass.play = 0;
                        Intent i = new Intent(mContext, PlayerActivity.class);
                        // PLAYING passes the row's playing flag as 1 or 0, alongside the launching
                        // screen's tag, the position and the shown name.
                        if (globalClassContext.songList.get(position).isPlaying()) {
                            i.putExtra("PLAYING", 1);
                        } else {
                            i.putExtra("PLAYING", 0);
                        }
                        i.putExtra("ACTIVITY", "apps");
                        i.putExtra("POSITION", position);
                        i.putExtra("NAME", holder.textViewSongName.getText());
                        mContext.startActivity(i);
                        ((Activity)mContext).finish();
                    }
                }
            });

            holder.imageViewPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //If song Is Playing, Pause Audio
                    if (globalClassContext.songList.get(position).isPlaying() && MediaClass.mp.isPlaying()) {
                        MediaClass.mp.pause();
                        MediaClass.play = 0;
                        MediaClass.isPlayingAudio = false;

                        Toast.makeText(mContext, "Pause", Toast.LENGTH_SHORT).show();
                        //update the property of the song
                        globalClassContext.songList.get(position).setPlaying(false);
                        //update the play button image
                        holder.imageViewPlayPause.setImageResource(R.drawable.ic_action_play);
                    }
                    //except it will play the song
                    else {
                        globalClassContext.songList.get(position).setPlaying(true);
                        holder.imageViewPlayPause.setImageResource(R.drawable.ic_action_pause);

                        // The player starts only from the fully stopped state. Example: after a
                        // pause, play is 0 and isPlayingAudio is false, so start runs. If the
                        // player was already running, both conditions fail, and only the flag and
                        // icon change.
                        if (MediaClass.play == 0 && MediaClass.isPlayingAudio == false) {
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
            return myList.size();
        }
    }

    /**
     * Each app tile opens the store listing for its package name.
     */
    public class PTIAppsAdapter extends RecyclerView.Adapter<PTIAppsAdapter.MyViewHolder> {

        private static final String TAG = "APPS_ADAPTER";
        private Context mContext;
        private List<PTIApp> myList;

        class MyViewHolder extends RecyclerView.ViewHolder {

            View view;
            ImageView imageViewIcon;
            TextView textViewAppName;

            public MyViewHolder(View view) {
                super(view);
                this.view = view;
                imageViewIcon = view.findViewById(R.id.iv_row_app);
                textViewAppName = view.findViewById(R.id.tv_row_app_name);
            }
        }

        public PTIAppsAdapter(Context mContext, List<PTIApp> myList) {
            this.mContext = mContext;
            this.myList = myList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.row_app, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
            final PTIApp ptiApp = myList.get(position);

            holder.imageViewIcon.setImageResource(ptiApp.getIcon());
            holder.textViewAppName.setText(ptiApp.getName());

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the listing through any app that can view the web address. If none
                        // can, the ActivityNotFoundException is logged and the tap has no effect.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ptiApp.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return myList.size();
        }
    }
}
