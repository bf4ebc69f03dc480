package com.selnenia.ptisongs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Connectivity check and the offline message shared by the screens.
 */
public class Utils {

    public Utils(Context context) {
    }

    /**
     * True when there is an active, connected network.
     */
    public boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public void hideNoInternetMessage(TextView textViewNoInternet, Button buttonRetry) {
        textViewNoInternet.setVisibility(View.GONE);
        buttonRetry.setVisibility(View.GONE);
    }
}
