/*
 * Home screen with two buttons. Each button starts one screen, the songs list or the apps screen,
 * and then finishes this one, so MainActivity is never left underneath on the back stack.
 */
package com.selnenia.ptisongs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.selnenia.ptisongs.R;

/**
 * Launcher home screen: opens the songs list or the apps screen, each of which comes back here.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button buttonSongs = (Button) findViewById(R.id.btn_songs);
        Button buttonApps = (Button) findViewById(R.id.btn_apps);
        buttonSongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AudioSongsActivity.class));
                // finish() takes this screen off the back stack, so the other screens come back
                // here by starting it again. BackAndBannersTest checks this as a finishing screen
                // plus a started MainActivity.
                finish();
            }
        });
        buttonApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PTIAppsActivity.class));
                finish();
            }
        });
    }
}
