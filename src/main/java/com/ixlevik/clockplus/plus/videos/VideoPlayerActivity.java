/*
 * Plays one video full screen. onCreate reads the "VIDEO_LINK" extra, parses it as a URI, hands it
 * to the layout's VideoView with a MediaController attached, and starts playback straight away;
 * the home/up item closes the screen.
 */
package com.ixlevik.clockplus.plus.videos;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

public class VideoPlayerActivity extends Activity {

    /**
     * Stays null when the launching intent has no extras or no "VIDEO_LINK" key; onCreate parses
     * whatever value it holds.
     */
    String videoLink;
    VideoView videoView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("IN onConfigurationChanged()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.plus_video_player_activity);
        // Adding FLAG_FULLSCREEN to this window hides the status bar while the video plays.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // get intent data
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            videoLink = extras.getString("VIDEO_LINK");
        }
        videoView = findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        // The controller needs both an anchor view and a player so that its play, pause and seek
        // controls sit over this VideoView and drive it.
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        Uri video = Uri.parse(videoLink);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(video);
        // VideoView defers the start request until the media is prepared, so calling it right
        // after setVideoURI is enough to begin playback.
        videoView.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow ends this activity and returns to whichever screen launched it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
