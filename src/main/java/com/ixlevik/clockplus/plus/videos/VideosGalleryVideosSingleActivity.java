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
        ArrayList<String> videoPaths = extras.getStringArrayList("LIST");
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("VIDEO_LINK", videoPaths.get(extras.getInt("POSITION")));
        startActivity(intent);
        finish();
    }
}
