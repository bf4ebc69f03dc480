/*
 * Shows a dialog for downloading one song, described by the name, position and audio name passed
 * to newInstance. On opening, it reads the download rows from DatabaseHelper and checks the row
 * for this song against DownloadManager and the stored file. Depending on the result, it either
 * marks the song button as in progress or finishes the host activity with RESULT_OK. Pressing the
 * song button first secures the storage permission. onDownloadSong then checks that the system
 * download component is enabled and a network is up, and hands the request to DownloadService. A
 * receiver registered in onCreate and removed in onDestroy finishes the host activity when the
 * completion broadcast arrives.
 */
package com.selnenia.ptisongs.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.services.DownloadService;
import com.selnenia.ptisongs.utils.FileUtils;

import java.util.HashMap;

public class DownloadDialogFragment extends DialogFragment {

    private static final String TAG = "DialogFragment";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;

    /**
     * Stays -1 when the arguments bundle has no "POSITION" entry.
     */
    int position;
    /**
     * Package of the system downloads provider. checkDownloadManagerState reads its enabled state,
     * and alertMessage opens its settings page.
     */
    String packageName = "com.android.providers.downloads";
    /**
     * The empty defaults hold only until onCreate copies the arguments, and only when an arguments
     * bundle is present.
     */
    String audioName = "";
    String name = "";
    Button btnSingleSong;
    Button btnAllSongs;
    Button btnCancel;
    private BroadcastReceiver downloadComplete = new DownloadCompleteReceiver();

    /**
     * The keys written here are the ones onCreate reads back. Keeping the values in the arguments
     * bundle lets a recreated fragment recover them.
     */
    static DownloadDialogFragment newInstance(String name, int position, String audioName) {
        DownloadDialogFragment frag = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString("SURAHNAME", name);
        args.putInt("POSITION", position);
        args.putString("ANAME", audioName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle b = getArguments();
        if (b != null) {
            name = b.getString("SURAHNAME");
            position = b.getInt("POSITION", -1);
            audioName = b.getString("ANAME");
            Log.d(TAG, "audioName: " + audioName);
        }
        // Registered once, here, as onDestroy unregisters it once; the permission prompt pauses
        // and resumes the dialog.
        getActivity().registerReceiver(downloadComplete, new IntentFilter(Constants.BroadcastActionComplete));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout must contain the three buttons looked up below.
        View v = inflater.inflate(R.layout.download_dialog, container, false);

        btnSingleSong = v.findViewById(R.id.btn_surah_audio);
        btnAllSongs = v.findViewById(R.id.btn_full_audio);
        btnCancel = v.findViewById(R.id.btn_cancel);

        // The full-set button is hidden, so the branches in checkDownloadStatus that change it act
        // on an invisible view.
        btnAllSongs.setVisibility(View.GONE);

        // The status check talks to DownloadManager, so it runs only while the download component
        // is enabled.
        if (checkDownloadManagerState())
            checkDownloadStatus();

        btnSingleSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission, both answers of shouldShowRequestPermissionRationale
                // make the same request. The answer comes back in onRequestPermissionsResult under
                // EXTERNAL_STORAGE_PERMISSION_CONSTANT.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Calling the fragment's own requestPermissions routes the result to this
                        // fragment rather than to the activity.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                    }
                } else {
                    onDownloadSong();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT){
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before the first entry is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onDownloadSong();
            } else {
                // A denial or an empty result issues the same request again.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
            }
        }
    }

    /**
     * Walks every stored download row, acts only on the row for this song, and updates the dialog
     * or closes the host activity to match.
     */
    public void checkDownloadStatus() {
        DownloadManager.Query downloadQuery;
        // Starts empty. It is filled only when DownloadManager still knows the download id.
        HashMap<String, Boolean> chkMap = new HashMap<>();
        boolean chkFileExists = false;

        //database helper object
        DatabaseHelper myDb = new DatabaseHelper(getActivity());
        // Opens, or creates, the database before the query. The returned handle is not kept.
        myDb.getWritableDatabase();
        Cursor cursor = myDb.getAllDownloads();

        //if records are present
        if (cursor.moveToFirst()) {
            do {
                // DOWNLOAD_ID holds the id used below to look the download up in DownloadManager.
                int id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_ID));
                int songNo = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NO));
                String song_name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NAME));
                String temp_file = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TEMP_NAME));
                // The service stores the song as audioName + ".mp3"; exact, case-sensitive match,
                // so a row stored under a different spelling is ignored.
                if (song_name.equals(audioName + ".mp3")) {
                    try {
                        downloadQuery = new DownloadManager.Query();
                        //set the query filter to our previously Enqueued download
                        downloadQuery.setFilterById(id);
                        // If the static downloadManager is null, this throws NullPointerException,
                        // which the catch below handles.
                        Cursor c = DownloadService.downloadManager.query(downloadQuery);
                        if (c.moveToFirst()) {
                            //check download status
                            chkMap = FileUtils.chkDownloadStatus(getActivity(), c, temp_file, id, songNo);
                        } else {
                            // With no DownloadManager entry, only the file check decides, and
                            // chkMap keeps its earlier value, which is empty for the first match.
                            chkFileExists = FileUtils.checkOneAudioFile(getActivity(), temp_file, songNo);
                            //check audio files existence
                        }
                        c.close();
                        // If chkMap has no CHK_RUNNING entry, for example after the no-row branch,
                        // get returns null. Unboxing that null throws NullPointerException and
                        // sends control to the catch.
                        if (chkMap.get(Constants.CHK_RUNNING)) {
                            // The .mp3 suffix marks a single-song row. Disabling the button while
                            // the download runs keeps the same song from being requested again.
                            if (song_name.contains(".mp3")) {
                                btnSingleSong.setEnabled(false);
                                btnSingleSong.setText("Download Song in progress... ");
                                btnSingleSong.setBackgroundResource(R.drawable.back_round_red);
                            } else {
                                btnAllSongs.setEnabled(false);
                                btnAllSongs.setText("Download All Song in progress... ");
                                btnAllSongs.setBackgroundResource(R.drawable.back_round_red);
                            }
                        }
                        if (chkFileExists || chkMap.get(Constants.CHK_SUCCESSFUL)) {
                            if (song_name.contains(".mp3")) {
                                // The song is already present, so the host activity closes with
                                // RESULT_OK and the dialog's buttons are never used.
                                getActivity().setResult(Activity.RESULT_OK, new Intent());
                                getActivity().finish();
                            } else {
                                btnAllSongs.setEnabled(false);
                                btnAllSongs.setText("Already Downloaded");
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        // In the catch path only the file check is repeated. Boolean.TRUE.equals
                        // tolerates a missing CHK_SUCCESSFUL value without unboxing it.
                        chkFileExists = FileUtils.checkOneAudioFile(getActivity(), temp_file, songNo);
                        //check audio files existence
                        if (chkFileExists || Boolean.TRUE.equals(chkMap.get(Constants.CHK_SUCCESSFUL))) {
                            if (song_name.contains(".mp3")) {
                                getActivity().setResult(Activity.RESULT_OK, new Intent());
                                getActivity().finish();
                            } else {
                                btnAllSongs.setEnabled(false);
                                btnAllSongs.setText("Already Downloaded");
                            }
                        }
                    }
                }
            } while (cursor.moveToNext()); //move to next record
        }
        // Both the cursor and the helper are closed after the loop, including when no row matched.
        cursor.close();
        myDb.close();
    }

    /**
     * When the download component is enabled, the dialog is dismissed whether or not a network is
     * found. Otherwise the user is offered its settings page.
     */
    public void onDownloadSong(){
        if (checkDownloadManagerState()) {
            Toast.makeText(getActivity(), "Downloading...", Toast.LENGTH_SHORT).show();
            if (!isNetworkConnected()) {
                showToast("No Network Connection");
            } else {
                // A running service receives the request through the BroadcastActionDownload
                // broadcast. Otherwise the service is started with the same NAME, POSITION and
                // ANAME extras.
                if (((GlobalClass) getActivity().getApplication()).isServiceRunning()) {
                    //If Service is Running and user initiates another download
                    //that request goes to service
                    Intent service = new Intent(Constants.BroadcastActionDownload);
                    service.putExtra("NAME", name);
                    service.putExtra("POSITION", position);
                    service.putExtra("ANAME", audioName);
                    getActivity().sendBroadcast(service);
                } else {
                    //creating an intent for service
                    Intent service = new Intent(getActivity(), DownloadService.class);
                    service.putExtra("NAME", name);
                    service.putExtra("POSITION", position);
                    service.putExtra("ANAME", audioName);
                    getActivity().startService(service);
                }
            }
            dismiss();
        } else {
            alertMessage();
        }
    }

    /**
     * Requests the full set with a fixed name and position and no ANAME extra. It then sets the
     * application's isDownloading flag and finishes the host activity.
     */
    public void onDownloadFull() {
        if (checkDownloadManagerState()) {
            if (!isNetworkConnected()) {
                showToast("No Network Connection");
            } else {
                if (((GlobalClass) getActivity().getApplication()).isServiceRunning()) {
                    //If Service is Running and user initiates another download
                    //that request goes to service
                    Intent service = new Intent(Constants.BroadcastActionDownload);
                    service.putExtra("NAME", "All PTI Song");
                    service.putExtra("POSITION", 66);
                    getActivity().sendBroadcast(service);
                } else {
                    //creating an intent for service
                    Intent service = new Intent(getActivity(), DownloadService.class);
                    service.putExtra("NAME", "All PTI Song");
                    service.putExtra("POSITION", 66);
                    getActivity().startService(service);
                }
                ((GlobalClass) getActivity().getApplication()).isDownloading = true;
                getActivity().finish();
            }

        } else {
            alertMessage();
        }
    }

    /**
     * Only the three disabled states return false. The default state, the enabled state and any
     * other value return true. For example, a provider turned off by the user reports
     * COMPONENT_ENABLED_STATE_DISABLED_USER, so onDownloadSong shows alertMessage instead of
     * downloading.
     */
    public boolean checkDownloadManagerState(){
        int state = getActivity().getPackageManager().getApplicationEnabledSetting(packageName);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return false;
        }
        else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            return false;
        }
        else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            return false;
        } else{
            return true;
        }
    }

    /**
     * Offers to open the downloads provider's details page in system settings, where the user can
     * enable it.
     */
    private void alertMessage () {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Download Manager is Off");
        alertDialog.setMessage("\nDo You Want to Enable Download Manager?\n");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + packageName));
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the details screen, the general application list
                    // opens instead.
                    getActivity().startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                    dialog.dismiss();
                }
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which yields false.
     */
    public boolean isNetworkConnected() {
        //connectivity manager object
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registerReceiver in onCreate. This call needs the host activity to
        // still be attached.
        getActivity().unregisterReceiver(downloadComplete);
    }

    /**
     * Any non-null intent matching the completion action finishes the host activity, and this
     * dialog closes with it.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                getActivity().finish();
            }
        }
    }

}
