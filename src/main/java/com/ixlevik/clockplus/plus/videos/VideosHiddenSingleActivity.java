package com.ixlevik.clockplus.plus.videos;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.DatabaseHelper;

/**
 * Opens the tapped hidden video in VideoPlayerActivity. POSITION indexes the same query that
 * VideosHiddenActivity lists the folder with. It has no screen of its own and finishes at once.
 */
public class VideosHiddenSingleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Cursor cursor = new DatabaseHelper(this).getHiddenFiles(extras.getString("FOLDER_NAME"), "Videos");
        cursor.moveToPosition(extras.getInt("POSITION"));
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("VIDEO_LINK", cursor.getString(cursor.getColumnIndex("HiddenFilesNewName")));
        cursor.close();
        startActivity(intent);
        finish();
    }
}
