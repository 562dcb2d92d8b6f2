/*
 * Builds a back-button toolbar, then hands the media_url extra to a VideoView with an attached
 * MediaController. Playback does not start until the prepared callback fires.
 */
package com.galbevik;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Plays the "media_url" extra, a video or audio URL or a local content Uri, with the platform's
 * player controls. Playback starts once the media is ready.
 */
public class PlayerActivity extends AppCompatActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        //###################### TOP HEADER WITH BACK BUTTON #####################
        Toolbar toolbar = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Player");

        // The activity must be started with an extras bundle, because getExtras() returns null
        // otherwise and this line throws.
        String mediaUrl = getIntent().getExtras().getString("media_url");
        videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The listener is registered before the URI is set, so it is already in place when
        // preparation finishes and calls onPrepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        // Setting the URI begins preparation in the background, and that preparation ends in
        // onPrepared above.
        videoView.setVideoURI(Uri.parse(mediaUrl));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and every item is reported as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
