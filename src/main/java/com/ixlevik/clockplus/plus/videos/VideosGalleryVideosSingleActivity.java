package com.ixlevik.clockplus.plus.videos;

import android.content.Intent;
import android.os.Bundle;

import com.ixlevik.clockplus.activities.BaseActivity;

import java.util.ArrayList;

/**
 * Opens the tapped device video (LIST at POSITION) in VideoPlayerActivity. It has no screen of its
 * own and finishes at once.
 */
public class VideosGalleryVideosSingleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<String> videoPaths = extras.getStringArrayList("LIST");
            int position = extras.getInt("POSITION");
            if (videoPaths != null && position >= 0 && position < videoPaths.size()) {
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.putExtra("VIDEO_LINK", videoPaths.get(position));
                startActivity(intent);
            }
        }
        finish();
    }
}
