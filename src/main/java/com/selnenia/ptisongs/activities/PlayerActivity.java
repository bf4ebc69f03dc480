/*
 * Plays songs from the shared downloadedSongList held by the GlobalClass application, loading
 * bundled songs (indices below offlineSongLength) as raw resources and the rest as files under an
 * external storage root. The MediaPlayer and the play and isPlayingAudio flags are static fields
 * of MediaClass, so they outlive this screen and are shared with other code. onCreate reads the
 * chosen song from the intent, works out which songs are available, registers a download receiver
 * and starts playback. Buttons and the completion listener move
 * globalClassContext.currentPosition; playSound then builds a new player through initializeAudios.
 * A Handler task refreshes the time labels and seek bar, and onPause/onResume hand playback to and
 * from NotificationService.
 */
package com.selnenia.ptisongs.activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.models.SongData;
import com.selnenia.ptisongs.services.NotificationService;
import com.selnenia.ptisongs.sharepreferences.SharedPref;
import com.selnenia.ptisongs.utils.Utilities;
import com.selnenia.ptisongs.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import static com.selnenia.ptisongs.globaldata.MediaClass.isPlayingAudio;
import static com.selnenia.ptisongs.globaldata.MediaClass.mp;
import static com.selnenia.ptisongs.globaldata.MediaClass.play;

/**
 * Playback screen that is also its own button and seek bar listener, so each control reaches
 * onClick or the SeekBar callbacks below.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private final static String TAG = "PLAYER_ACTIVITY";

    /**
     * Static, so it keeps the last ACTIVITY extra across instances; goBack reads it to choose
     * which list screen to open.
     */
    private static String fromActivity;
    /**
     * Song names in downloadedSongList order; its length decides how many entries
     * setDownloadedSongsList checks, and the download receiver appends to it.
     */
    public String[] mpFiles;
    public String[] songNames;
    Toolbar toolbar;
    TextView txtTitle;
    ImageButton btnPlay, btnPrev, btnNext, btnRepeat, btnShuffle;
    SeekBar seekBarSongs;
    TextView songCurrentDurationLabel, songTotalDurationLabel;
    ImageView imageViewGif1, imageViewGif2;
    Utilities utils;
    SharedPref sharedPref;
    Utils mUtils;
    /**
     * Set true by initializeAudios when a song's file is missing; while true the next and previous
     * buttons do nothing, until onResume clears it.
     */
    boolean isButtonClicked = false;
    /**
     * Read only by DownloadCompleteReceiver, where for a "zip" download it picks the plain
     * completion toast.
     */
    boolean audioFound = false;
    /**
     * Whether the song at currentPosition was loaded; playSound starts the player only when true,
     * and onPause and onResume use it before touching the notification service.
     */
    boolean isDownloaded = true;
    boolean isFinished = false, pauseCheck = false;
    /**
     * Repeat mode: 0 off, 1 replays the same song on completion, 2 moves through the downloaded
     * songs and wraps to index 0 at the end.
     */
    int isRepeat = 0;
    /**
     * 1 makes next, previous and song completion pick a random downloaded index; 0 keeps list
     * order.
     */
    int isShuffle = 0;
    /**
     * Row in songList of the playing song after playSound; next and previous also step it, but
     * playSound overwrites it when it finds the name.
     */
    int playPosition = 0;
    int playing = 0;
    Context context = this;
    /**
     * Created on the main thread, so UpdateTimeTask runs there and may update views.
     */
    Handler mHandler = new Handler();
    private GlobalClass globalClassContext;
    private String songType;
    private Runnable mUpdateTimeTask = new UpdateTimeTask();
    private BroadcastReceiver downloadComplete = new DownloadCompleteReceiver();
    /**
     * Started in onPause with the song's name and path while a song plays in the background, and
     * stopped again in onResume.
     */
    Intent serviceIntentNotification;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mUtils = new Utils(this);
        utils = new Utilities();
        sharedPref = new SharedPref(context);
        // The application object holds the song lists, currentPosition and root that every method
        // here reads and writes.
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
            public void onClick(View view) {
                goBackInterstitial();
            }
        });

        // The NAME extra is turned into an index into downloadedSongList; POSITION only seeds
        // playPosition.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            playing = bundle.getInt("PLAYING");
            songType = bundle.getString("TYPE");
            fromActivity = bundle.getString("ACTIVITY");
            playPosition = bundle.getInt("POSITION");
            String clicksong = bundle.getString("NAME");


            // The first song with an equal name wins; if none matches, currentPosition keeps
            // whatever value the application already held.
            if (clicksong != null) {
                for (int i = 0; i < globalClassContext.downloadedSongList.size(); i++) {
                    if (clicksong.equals(globalClassContext.downloadedSongList.get(i).getName())) {
                        globalClassContext.currentPosition = i;
                        break;
                    }
                }
            }

        }

        Log.d(TAG, "Size: " + globalClassContext.downloadedSongList.size());
        Log.d(TAG, "currentPosition: " + globalClassContext.currentPosition);

        // All rows start unmarked; playSound marks the row of the song that actually starts.
        for (int i = 0; i < globalClassContext.songList.size(); i++) {
            globalClassContext.songList.get(i).setPlaying(false);
        }


        txtTitle = (TextView) findViewById(R.id.txtSongTitle);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnPrev = (ImageButton) findViewById(R.id.btnPrevious);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
        btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        seekBarSongs = (SeekBar) findViewById(R.id.seekBarSongs);

        btnPlay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        seekBarSongs.setOnSeekBarChangeListener(this);


        imageViewGif1 = (ImageView) findViewById(R.id.iv_gif1);
        imageViewGif2 = (ImageView) findViewById(R.id.iv_gif2);
        Glide.with(this).load(R.drawable.dj_box).into(imageViewGif1);
        Glide.with(this).load(R.drawable.dj_box).into(imageViewGif2);


        // Fetch raw audio names from list
        songNames = new String[globalClassContext.downloadedSongList.size()];
        // Filled with the same names as songNames, in downloadedSongList order, so index i in
        // mpFiles is song i.
        mpFiles = new String[globalClassContext.downloadedSongList.size()];

        for (int i = 0; i < globalClassContext.downloadedSongList.size(); i++) {
            songNames[i] = globalClassContext.downloadedSongList.get(i).getName();
            mpFiles[i] = globalClassContext.downloadedSongList.get(i).getName();
        }
        // createDirectory sets globalClassContext.root, which setDownloadedSongsList needs to
        // build file paths, so the order of these two calls matters.
        createDirectory();
        setDownloadedSongsList();

        // Registered once, here, and kept until onDestroy.
        registerReceiver(downloadComplete, new IntentFilter(Constants.BroadcastActionComplete));
        // The START_PLAY extra goes with every start of the notification service from onPause.
        serviceIntentNotification = new Intent(context, NotificationService.class);
        serviceIntentNotification.putExtra(NotificationService.START_PLAY, true);


        // Needs a non-empty downloadedSongList and an in-range currentPosition.
        txtTitle.setText(globalClassContext.downloadedSongList.get(globalClassContext.currentPosition).getName());
        songTotalDurationLabel.setText("0:00");
        songCurrentDurationLabel.setText("0:00");
        // With play == 0 and isPlayingAudio false this starts the chosen song; if the shared
        // player is already playing from an earlier visit, the same call pauses it, and a paused
        // one is resumed.
        playButtonClick();


        // Banner ad
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is requested either way; only its visibility depends on the connectivity
        // check below.
        mAdView.loadAd(adRequest);

        // Check if device is connected to Internet
        if (mUtils.isInternetConnected(PlayerActivity.this))
            mAdView.setVisibility(View.VISIBLE);
        else
            mAdView.setVisibility(View.GONE);

        // Loaded up front so it can be shown when the user leaves; closing it calls goBack, which
        // finishes the navigation.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestInterstitial);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                goBack();
            }
        });

    }

    /**
     * Opens PTIAppsActivity when the screen was reached with ACTIVITY "apps", otherwise
     * AudioSongsActivity, and finishes this one.
     */
    private void goBack() {
        if (fromActivity.equals("apps"))
            startActivity(new Intent(this, PTIAppsActivity.class));
        else
            startActivity(new Intent(this, AudioSongsActivity.class));
        finish();
    }

    /**
     * Both the toolbar arrow and the back key come here; without a loaded ad the screen is left at
     * once.
     */
    private void goBackInterstitial() {
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();
        else
            goBack();
    }

    @Override
    public void onBackPressed() {
        goBackInterstitial();
    }

    private void createDirectory() {

        // mkdir creates only the last folder, so the parent storage directory must exist.
        globalClassContext.root = new File(Environment.getExternalStorageDirectory(), globalClassContext.rootPath);
        if (!globalClassContext.root.exists())
            globalClassContext.root.mkdir();
    }

    private void setDownloadedSongsList() {

        // Both lists are rebuilt from scratch: isDownloadedList runs parallel to mpFiles, and
        // downloadedIndices holds, in ascending order, the indices whose entry is true. Example:
        // if offlineSongLength were 3 and five songs were listed with a file only for index 4, the
        // result is [true, true, true, false, true] and [0, 1, 2, 4].
        globalClassContext.isDownloadedList.clear();
        globalClassContext.downloadedIndices.clear();

        // Songs below the offline length are bundled and always available
        for (int i = 0; i < mpFiles.length; i++) {
            // Indices from offlineSongLength upward count as downloaded only when their file
            // exists under root as <name>.mp3 or <name>, so root must be set before this is
            // called.
            if (i >= GlobalClass.offlineSongLength) {

                // Tries the name with ".mp3" first, then the bare name, the same two paths
                // initializeAudios uses.
                if (isFileExists(globalClassContext.root + "/" + mpFiles[i] + ".mp3")
                        || isFileExists(globalClassContext.root + "/" + mpFiles[i])) {
                    globalClassContext.isDownloadedList.add(true);
                    globalClassContext.downloadedIndices.add(i);
                } else {
                    globalClassContext.isDownloadedList.add(false);
                }

            } else {
                globalClassContext.isDownloadedList.add(true);
                globalClassContext.downloadedIndices.add(i);
            }

        }
    }

    /**
     * Restores the modes saved in onPause and sets matching icons; a stored value outside 0-2 or
     * 0-1 leaves the icon as it is.
     */
    private void initializeSettings() {

        isRepeat = sharedPref.getRepeat();
        isShuffle = sharedPref.getShuffle();

        if (isRepeat == 0)
            btnRepeat.setImageResource(R.drawable.btn_repeat);
        else if (isRepeat == 1)
            btnRepeat.setImageResource(R.drawable.btn_repeat_1_focused);
        else if (isRepeat == 2)
            btnRepeat.setImageResource(R.drawable.btn_repeat_focused);

        if (isShuffle == 0)
            btnShuffle.setImageResource(R.drawable.btn_shuffle);
        else if (isShuffle == 1)
            btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Every change, from the user or from UpdateTimeTask's own setProgress, reschedules the
        // update task 100 ms out.
        updateProgressBar();

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mp != null) {
            // forward or backward to certain seconds
            mp.seekTo(utils.progressToTimer(seekBar.getProgress(), mp.getDuration()));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPlay:
                playButtonClick();
                break;
            case R.id.btnPrevious:
                previousButtonClick();
                break;
            case R.id.btnNext:
                nextButtonClick();
                break;
            case R.id.btnRepeat:
                repeatButtonClick();
                break;
            case R.id.btnShuffle:
                shuffleButtonClick();
                break;
        }
    }

    /**
     * Three states from the shared flags: nothing loaded, playing, and loaded but paused.
     */
    private void playButtonClick() {
        // A fresh start goes through playSound, which builds a new player for currentPosition.
        if (play == 0 && !isPlayingAudio) {

            playSound();

        } else if (play == 1 && isPlayingAudio) {
            // Pausing also stops the label updates, so the time shown stays fixed until resume.
            if (mp != null) {
                mp.pause();
                mHandler.removeCallbacks(mUpdateTimeTask);
                btnPlay.setImageResource(R.drawable.btn_play_hover_file);
                isPlayingAudio = false;
                imageViewGif1.setVisibility(View.INVISIBLE);
                imageViewGif2.setVisibility(View.INVISIBLE);
            }
        } else if (play == 1) {
            // Resume continues the same player from where it paused and restarts the label
            // updates.
            if (mp != null) {
                mp.start();
                btnPlay.setImageResource(R.drawable.btn_pause_hover_file);
                updateProgressBar();
                isPlayingAudio = true;
                imageViewGif1.setVisibility(View.VISIBLE);
                imageViewGif2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * While a song plays, the next one is started through playSound; while stopped, the next one
     * is only loaded by initializeAudios and waits for the play button. The last index wraps to 0,
     * and at that wrap shuffle is not used.
     */
    private void nextButtonClick() {
        if (!isButtonClicked) {
            // Any index before the last can step forward; an index past the end matches neither
            // branch and nothing happens.
            if (globalClassContext.currentPosition < globalClassContext.downloadedSongList.size() - 1) {
                if (mp == null)
                    return;

                if (mp.isPlaying()) {
                    stopSound();
                    if (isShuffle == 1)
                        setRandomNumber();
                    else {
                        globalClassContext.currentPosition++;
                        // Stepped together with currentPosition, though playSound resets it to the
                        // songList row it finds by name.
                        playPosition++;
                    }
                    playSound();
                } else {
                    stopSound();
                    if (isShuffle == 1) {
                        setRandomNumber();
                        initializeAudios(globalClassContext.currentPosition);
                    } else {
                        globalClassContext.currentPosition++;
                        playPosition = globalClassContext.currentPosition;
                        // initializeAudios releases the stopped player and loads the new song in a
                        // fresh one without starting it.
                        initializeAudios(globalClassContext.currentPosition);
                    }
                }
            } else if (globalClassContext.currentPosition == globalClassContext.downloadedSongList.size() - 1) {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        stopSound();
                        globalClassContext.currentPosition = 0;
                        playPosition = 0;
                        playSound();
                    } else {
                        stopSound();
                        globalClassContext.currentPosition = 0;
                        playPosition = 0;
                        initializeAudios(globalClassContext.currentPosition);
                    }
                }
            }
        }
    }

    /**
     * Mirror of nextButtonClick: index 0 wraps to the last song, and in that wrap shuffle applies
     * only while a song is playing.
     */
    private void previousButtonClick() {
        if (!isButtonClicked) {
            if (globalClassContext.currentPosition != 0) {
                if (mp == null)
                    return;

                if (mp.isPlaying()) {
                    stopSound();
                    if (isShuffle == 1)
                        setRandomNumber();
                    else {
                        globalClassContext.currentPosition--;
                        playPosition--;
                    }
                    playSound();
                } else {
                    stopSound();
                    if (isShuffle == 1) {
                        setRandomNumber();
                        initializeAudios(globalClassContext.currentPosition);
                    } else {
                        globalClassContext.currentPosition--;
                        playPosition = globalClassContext.currentPosition;
                        initializeAudios(globalClassContext.currentPosition);
                    }
                }

            } else if (globalClassContext.currentPosition == 0) {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        // Both indices are moved before stopSound, which does not read them.
                        globalClassContext.currentPosition = globalClassContext.downloadedSongList.size() - 1;
                        playPosition = globalClassContext.downloadedSongList.size() - 1;
                        stopSound();
                        if (isShuffle == 1)
                            setRandomNumber();
                        playSound();
                    } else {
                        globalClassContext.currentPosition = globalClassContext.downloadedSongList.size() - 1;
                        playPosition = globalClassContext.downloadedSongList.size() - 1;
                        stopSound();
                        initializeAudios(globalClassContext.currentPosition);
                    }
                }

            }
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 0; turning repeat on also turns shuffle off, so the two buttons are never
     * both active after a tap.
     */
    private void repeatButtonClick() {

        if (isRepeat == 0) {
            if (isShuffle == 1) {
                isShuffle = 0;
                btnShuffle.setImageResource(R.drawable.btn_shuffle);
            }
            isRepeat = 1;
            btnRepeat.setImageResource(R.drawable.btn_repeat_1_focused);
        } else if (isRepeat == 1) {
            if (isShuffle == 1) {
                isShuffle = 0;
                btnShuffle.setImageResource(R.drawable.btn_shuffle);
            }
            isRepeat = 2;
            btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
        } else if (isRepeat == 2) {

            isRepeat = 0;
            btnRepeat.setImageResource(R.drawable.btn_repeat);
        }
    }

    /**
     * Either way repeat is switched off, so toggling shuffle always leaves repeat at 0.
     */
    private void shuffleButtonClick() {

        if (isShuffle == 1) {
            isShuffle = 0;
            btnShuffle.setImageResource(R.drawable.btn_shuffle);
            if (isRepeat == 1 || isRepeat == 2) {

                isRepeat = 0;
                btnRepeat.setImageResource(R.drawable.btn_repeat);
            }
        } else {
            if (isRepeat == 1 || isRepeat == 2) {

                isRepeat = 0;
                btnRepeat.setImageResource(R.drawable.btn_repeat);
            }
            isShuffle = 1;
            btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
        }
    }

    //This method will be used to play the sound by initializing the new instance of media player
    private void playSound() {
        // The new MediaPlayer below is replaced again inside initializeAudios, which releases it
        // and creates the one that is actually started.
        Log.d(TAG, "playSound");

        // The player of the song before is released, not only paused, before the new one is made.
        if (mp != null) {
            mp.release();
        }
        mp = new MediaPlayer();
        initializeAudios(globalClassContext.currentPosition);
        // isDownloaded is false after initializeAudios found no file or could not load it; in that
        // case the player is not started.
        if (mp != null && isDownloaded) {
            mp.start();
            btnPlay.setImageResource(R.drawable.btn_pause_hover_file);
            // play == 1 with isPlayingAudio true is the state playButtonClick reads as playing.
            play = 1;
            isPlayingAudio = true;
            updateProgressBar();
            imageViewGif1.setVisibility(View.VISIBLE);
            imageViewGif2.setVisibility(View.VISIBLE);

            // Only one row may carry the playing mark, so all are cleared before the match below.
            for (int i = 0; i < globalClassContext.songList.size(); i++) {
                globalClassContext.songList.get(i).setPlaying(false);
            }

            // The end of a song, shuffle and the wraps move currentPosition alone, so the row in
            // songList is found by the song's name; no row is marked when none lists it.
            String playingName = globalClassContext.downloadedSongList.get(globalClassContext.currentPosition).getName();
            for (int i = 0; i < globalClassContext.songList.size(); i++) {
                if (globalClassContext.songList.get(i).getName().equals(playingName)) {
                    playPosition = i;
                    globalClassContext.songList.get(playPosition).setPlaying(true);
                    break;
                }
            }

        } else {
            // Resets the controls to the stopped state when no song could be loaded.
            stopSound();
        }
    }

    /**
     * Rewinds and pauses only a playing player, but resets the flags, seek bar, labels and icon
     * whenever a player exists; the player is not released here.
     */
    private void stopSound() {
        Log.d(TAG, "stopSound");
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.seekTo(0);
                mp.pause();
            }
            isPlayingAudio = false;
            play = 0;
            seekBarSongs.setProgress(0);
            mHandler.removeCallbacks(mUpdateTimeTask);
            btnPlay.setImageResource(R.drawable.btn_play_hover_file);
            songTotalDurationLabel.setText("0:00");
            songCurrentDurationLabel.setText("0:00");
        }
    }

    /**
     * The bundled-or-file branch is chosen by currentPosition, which every caller passes as
     * current_position. A loaded song leaves found at 1, and only then is a completion listener
     * attached.
     */
    private void initializeAudios(int current_position) {
        int found = 0;
        int resID;
        String audioName = globalClassContext.downloadedSongList.get(current_position).getName();
        String path = globalClassContext.downloadedSongList.get(current_position).getPath();

        if (globalClassContext.currentPosition < GlobalClass.offlineSongLength) {

            // The raw resource is named by the path without ".mp3"; getIdentifier gives 0 when no
            // such resource exists, leaving found at 0 and the player unchanged.
            resID = getResources().getIdentifier(path.replace(".mp3", ""), "raw", getPackageName());
            isDownloaded = true;
            if (resID > 0) {
                mp.release();
                // MediaPlayer.create returns a player that is already prepared, so playSound can
                // start it directly.
                mp = MediaPlayer.create(context, resID);
                txtTitle.setText(audioName);
                found = 1;
            }
        } else {
            // Found as the songs list finds it: root/<path>.mp3, else root/<path>.
            String filePath = globalClassContext.root + "/" + path + ".mp3";
            if (!isFileExists(filePath))
                filePath = globalClassContext.root + "/" + path;

            // A missing file stops playback and sets isButtonClicked, which freezes next and
            // previous until onResume.
            if (!isFileExists(filePath)) {
                isButtonClicked = true;
                txtTitle.setText(audioName);
                stopSound();
                songTotalDurationLabel.setText("0:00");
                songCurrentDurationLabel.setText("0:00");

                play = 0;
                isPlayingAudio = false;
                isDownloaded = false;
            } else {
                try {
                    // The MediaPlayer made in playSound is released and replaced here, so the
                    // instance that gets prepared is always a fresh one; until it is prepared the
                    // song counts as not available.
                    isDownloaded = false;
                    mp.release();
                    mp = new MediaPlayer();
                    mp.setDataSource(filePath);
                    mp.prepare();
                    isDownloaded = true;
                    found = 1;
                    txtTitle.setText(audioName);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The listener holds the whole auto-advance rule, so the song that follows depends on the
        // repeat and shuffle modes at completion time.
        if (found != 0) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {

                    // With repeat off, shuffle jumps to a random downloaded song; otherwise
                    // playback moves to the next downloaded index and stops after the last one.
                    if (isRepeat == 0) {
                        if (isShuffle == 1) {
                            if (mp != null) {
                                stopSound();
                                setRandomNumber();
                                playSound();
                            }
                        } else if (isRepeat == 0) {
                            if (mp != null) {
                                // Advances only while currentPosition is below both maxSongLength
                                // and the last downloaded index. Example: with downloadedIndices
                                // [0, 1, 2, 4], a song ending at 2 moves to 4, and one ending at 4
                                // falls to the stop branch.
                                if ((globalClassContext.currentPosition < GlobalClass.maxSongLength) && (globalClassContext.currentPosition < globalClassContext.downloadedIndices.get(globalClassContext.downloadedIndices.size() - 1))) {
                                    stopSound();
                                    setRepeatDownloadedSongPosition();
                                    playSound();
                                } else if ((globalClassContext.currentPosition == GlobalClass.maxSongLength) || (globalClassContext.currentPosition == globalClassContext.downloadedIndices.get(globalClassContext.downloadedIndices.size() - 1))) {
                                    stopSound();
                                }
                            }
                        }
                    } else if (isRepeat == 1) {
                        // Repeat-one builds a new player for the same currentPosition.
                        if (mp != null) {
                            stopSound();
                            playSound();
                        }
                    } else if (isRepeat == 2) {
                        if (mp != null) {
                            // Same advance as above, but at the end of the list playback wraps to
                            // index 0 instead of stopping.
                            if ((globalClassContext.currentPosition < GlobalClass.maxSongLength) && (globalClassContext.currentPosition < globalClassContext.downloadedIndices.get(globalClassContext.downloadedIndices.size() - 1))) {
                                stopSound();
                                setRepeatDownloadedSongPosition();
                                playSound();
                            } else if ((globalClassContext.currentPosition == GlobalClass.maxSongLength) || (globalClassContext.currentPosition == globalClassContext.downloadedIndices.get(globalClassContext.downloadedIndices.size() - 1))) {
                                stopSound();
                                globalClassContext.currentPosition = 0;
                                playSound();
                            }
                        }
                    }

                    //Check if service is running and Song Name, Artist Name change in notification
                    if (isServiceRunning()) {
                        // Playing song on Notification Change

                        Intent i = new Intent(Constants.BroadcastActionPlaySong);
                        // Sent after the next song was chosen, so the notification shows the new
                        // song; the song's path travels as "sArtist".
                        i.putExtra("sName", globalClassContext.downloadedSongList.get(globalClassContext.currentPosition).getName());
                        i.putExtra("sArtist", globalClassContext.downloadedSongList.get(globalClassContext.currentPosition).getPath());
                        sendBroadcast(i);
                    }
                }
            });
        }

    }

    /**
     * The count equals the size of downloadedIndices, as setDownloadedSongsList fills both from
     * the same check; the pick is uniform over the available songs, may repeat the current one,
     * and needs at least one available song.
     */
    private void setRandomNumber() {
        int count = 0;
        for (int i = 0; i < globalClassContext.isDownloadedList.size(); i++) {
            if (globalClassContext.isDownloadedList.get(i))
                count++;
        }

        globalClassContext.currentPosition = globalClassContext.downloadedIndices.get(new Random().nextInt(count));
    }

    /**
     * Moves to the first downloaded index above currentPosition; the list is ascending, so this is
     * the next available song. If none is larger, currentPosition stays unchanged.
     */
    private void setRepeatDownloadedSongPosition() {
        for (int i = 0; i < globalClassContext.downloadedIndices.size(); i++) {
            if (globalClassContext.downloadedIndices.get(i) > globalClassContext.currentPosition) {
                globalClassContext.currentPosition = globalClassContext.downloadedIndices.get(i);
                break;
            }
        }
    }

    private boolean isFileExists(String fileName) {
        return new File(fileName).exists();
    }

    /**
     * Removing first keeps repeated calls from stacking extra pending copies of the task.
     */
    public void updateProgressBar() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Finds NotificationService by comparing class names with each entry in ActivityManager's
     * running services list.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Playback stops here only when isFinished is set; otherwise the static player keeps playing
     * after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinished) {
            stopSound();
        }
        // The song may play on without this screen, whose views the update task must not touch.
        mHandler.removeCallbacks(mUpdateTimeTask);

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(downloadComplete);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here re-enables next and previous after a missing-file song froze
        // them.
        isButtonClicked = false;

        isFinished = false;
        initializeSettings();
        if (mp == null) {
            pauseCheck = false;
        } else if (mp.isPlaying() && isDownloaded) {
            // Returning while a loaded song plays takes playback back from the notification
            // service and restarts the label updates.
            stopService(serviceIntentNotification);

            pauseCheck = true;

            updateProgressBar();
            txtTitle.setText(globalClassContext.downloadedSongList.get(globalClassContext.currentPosition).getName());

            if (isPlayingAudio && play == 1)
                btnPlay.setImageResource(R.drawable.btn_pause_hover_file);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so initializeSettings restores the same modes on the next resume.
        sharedPref.setRepeat(isRepeat);
        sharedPref.setShuffle(isShuffle);

        // Only a playing, loaded song is handed over; the notification gets its name and path.
        if (!isFinished && mp != null && mp.isPlaying() && isDownloaded) {
            // Songs playing on Notification

            serviceIntentNotification.putExtra("sName", globalClassContext.downloadedSongList.get(globalClassContext.currentPosition).getName());
            serviceIntentNotification.putExtra("sArtist", globalClassContext.downloadedSongList.get(globalClassContext.currentPosition).getPath());
            startService(serviceIntentNotification);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK matters: request code 1 shows a toast, code 2 restarts the current song
        // with a new player.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 1) {

                    showToast("Already Downloaded");
                } else if (requestCode == 2) {
                    stopSound();
                    playSound();
                }
                break;
            case RESULT_CANCELED:

                break;
        }
    }

    /**
     * Refreshes labels and the seek bar from the shared player and reposts itself every 10 ms
     * while a player exists; it stops only through removeCallbacks.
     */
    class UpdateTimeTask implements Runnable {
        @Override
        public void run() {
            if (mp != null) {
                long totalDuration = mp.getDuration();
                long currentDuration = mp.getCurrentPosition();

                songTotalDurationLabel.setText(utils.milliSecondsToTimer(totalDuration));
                songCurrentDurationLabel.setText(utils.milliSecondsToTimer(currentDuration));
                // utils.getProgressPercentage turns the two times into the bar's position.
                seekBarSongs.setProgress(utils.getProgressPercentage(currentDuration, totalDuration));
                mHandler.postDelayed(this, 10);
            }
        }
    }

    /**
     * Reads STATUS, FROM and NAME from the download broadcast; a failure only shows a toast, and a
     * finished song is added to the player's list.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                boolean result = intent.getBooleanExtra("STATUS", false);
                String getFrom = intent.getStringExtra("FROM");
                String sName = intent.getStringExtra("NAME");
                String message;
                if (!result) {
                    // A "zip" download has no single song name, so its error message leaves the
                    // name out.
                    if (getFrom.equals("zip"))
                        message = "Error Occurred downloading Song";
                    else
                        message = "Error Occurred downloading Song " + sName;
                    showToast(message);
                } else if (getFrom.equals("zip") && !audioFound) {
                    showToast("Song Download Completely");
                } else {
                    // The finished song joins the player's list as the rows add songs.
                    globalClassContext.downloadedSongList.add(new SongData(sName, sName, true));
                    // mpFiles grows by one so the setDownloadedSongsList call below also checks
                    // the new song's file.
                    mpFiles = Arrays.copyOf(mpFiles, mpFiles.length + 1);
                    mpFiles[mpFiles.length - 1] = sName;
                    if (mp != null) {
                        // A finished download starts playing from its own index only when nothing
                        // else is playing.
                        if (!mp.isPlaying()) {
                            isDownloaded = true;
                            // The new song is the last entry of downloadedSongList, so playback
                            // jumps to it.
                            globalClassContext.currentPosition = globalClassContext.downloadedSongList.size() - 1;
                            stopSound();
                            playSound();
                        }
                    }
                    showToast("Downloading  Song:  " + sName + " is finished!");
                }
                // Runs after every broadcast, including failures, so the availability lists always
                // match the files currently on disk.
                setDownloadedSongsList();
            }
        }
    }
}
