/*
 * Shows the device's video folders as a grid of square tiles. Each onResume runs ScanVideosTask,
 * which collects every video file path from the media store on a worker thread. Its onPostExecute,
 * on the UI thread, stores the paths in allVideoPaths and derives three index-aligned lists:
 * folder names, folder paths and a thumbnail path per folder, via buildFolderList. It then
 * reorders them with sortFoldersByName, sizes the columns and binds or refreshes folderAdapter.
 * The adapter and the click listener read all three lists by the same grid position, which opens
 * VideosGalleryVideosActivity for the tapped folder; users without the pro purchase also get a
 * banner ad.
 */
package com.ixlevik.clockplus.plus.videos;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class VideosGalleryFoldersActivity extends BaseActivity {
    /**
     * Read from the "pref_selected_app_number" preference in onCreate; applyTheme maps 0 to 24
     * onto a style, and any other value leaves the default theme in place.
     */
    int themeIndex;
    GridView gridView;
    /**
     * This is in pixels. The 100 holds only until the first scan finishes; getView uses it for
     * both width and height, so tiles are square.
     */
    int columnWidth = 100;
    FloatingActionButton fab;
    ProgressBar progressBar;
    /**
     * Holds the full file path of every video from the latest scan; it is replaced as a whole,
     * never appended to.
     */
    ArrayList<String> allVideoPaths = new ArrayList<>();
    /**
     * This list, folderPaths and folderThumbPaths are parallel: entry i of each describes the same
     * folder, and every rebuild or reorder must move all three together.
     */
    ArrayList<String> folderNames = new ArrayList<>();
    ArrayList<String> folderPaths = new ArrayList<>();
    ArrayList<String> folderThumbPaths = new ArrayList<>();

    /**
     * Taken from the "FOLDER_NAME" extra and passed unchanged to every folder opened from the
     * grid; it is not the tapped folder's own name.
     */
    String folderName = "";

    /**
     * Sort all directories list alphabet order
     */
    private void sortFoldersByName() {
        // The names are sorted on a copy. For each sorted name, the method finds its index in the
        // shrinking originals, moves the matching path and thumbnail, and deletes that entry from
        // all three lists. Example: names [b, a] with paths [/x/b, /y/a] gives sorted [a, b]; "a"
        // is at index 1, so /y/a is taken first; the list then holds only "b", and /x/b follows.
        List<String> mListTemp = new ArrayList<>(folderNames);
        List<String> folderThumbPathsTemp = new ArrayList<>();
        List<String> folderPathsTemp = new ArrayList<>();
        Collections.sort(mListTemp);
        for (int i = 0; i < mListTemp.size(); i++) {
            String name = mListTemp.get(i);
            int index = folderNames.indexOf(name);
            folderPathsTemp.add(folderPaths.get(index));
            folderThumbPathsTemp.add(folderThumbPaths.get(index));
            // Removing the matched entry matters when two folders share a name, for example two
            // "Camera" folders under different parents. The next indexOf then finds the other one,
            // so each path is used exactly once.
            folderNames.remove(index);
            folderPaths.remove(index);
            folderThumbPaths.remove(index);
        }
        // The fields are swapped for new lists rather than edited in place; the adapter reads the
        // fields on each call, so it sees the new order.
        folderNames = new ArrayList<>(mListTemp);
        folderPaths = new ArrayList<>(folderPathsTemp);
        folderThumbPaths = new ArrayList<>(folderThumbPathsTemp);
    }

    /**
     * Returns true for large and xlarge screens.
     */
    private boolean isTablet(Context context) {
        // Masking screenLayout keeps only the size bits. Large or xlarge screens get 4 grid
        // columns in onPostExecute instead of 2.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Apply Theme Settings
     */
    private void applyTheme() {
        // onCreate calls this before setContentView, which is required for the chosen style to
        // apply to the inflated views.
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Builds the list of distinct folders that contain videos, with the first video of each as thumbnail.
     */
    public void buildFolderList() {
        // Fresh lists on every call, so a rescan never keeps folders whose videos have gone.
        folderNames = new ArrayList<String>();
        folderPaths = new ArrayList<String>();
        folderThumbPaths = new ArrayList<String>();
        for (int i = 0; i < allVideoPaths.size(); i++) {
            final String path = allVideoPaths.get(i);
            // The parent is everything before the last '/', and the name is its last segment. For
            // example, "/storage/emulated/0/DCIM/Camera/a.mp4" gives the path
            // "/storage/emulated/0/DCIM/Camera" and the name "Camera".
            final String folderPath = path.substring(0, path.lastIndexOf("/"));
            String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());
            if (folderPaths.size() == 0) {
                // add first folder name and path to lists
                folderNames.add(folderName);
                folderPaths.add(folderPath);
                // The thumbnail is the first video met for that folder in media store order.
                folderThumbPaths.add(path);
            } else {
                // Check if folder path already exists in the folder paths list
                boolean folderPathExists = false;
                // Comparing whole paths, not names, keeps same-named folders in different parents
                // as separate tiles. The work grows with videos times folders.
                for (int k = 0; k < folderPaths.size(); k++) {
                    if (folderPaths.get(k).equals(folderPath)) {
                        folderPathExists = true;
                    }
                }
                if (!folderPathExists) {
                    // If folder does not exist in the list then add new folder item
                    folderNames.add(folderName);
                    folderPaths.add(folderPath);
                    folderThumbPaths.add(path);
                }
            }
        }
    }

    /**
     * Counts the videos directly inside the given folder.
     */
    public String countVideosInFolder(String folderPath) {
        // Only direct children count: a video in folderPath + "/sub" has a different parent string
        // and is skipped. getView calls this for every bound tile, rescanning all paths each time.
        int count = 0;
        for (int i = 0; i < allVideoPaths.size(); i++) {
            String path = allVideoPaths.get(i);
            String fPath = path.substring(0, path.lastIndexOf("/"));
            if (fPath.equals(folderPath)) {
                count = count + 1;
            }
        }
        // The count is returned as a string so getView can hand it straight to setText.
        return "" + count;
    }

    /**
     * This adapter has no data of its own. It indexes the activity's parallel lists by position
     * and takes its size from folderPaths.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent) {
            View retval;
            // Inflates a tile only when the grid offers no recycled view; otherwise it rebinds the
            // recycled one.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                retval = vi.inflate(R.layout.plus_fragment_videos_folder_list_items, parent, false);
            } else {
                retval = convertView;
            }
            try {
                final ViewGroup.LayoutParams layoutParams = retval.getLayoutParams();
                layoutParams.width = columnWidth; // set width
                layoutParams.height = columnWidth; // set height according to the width
                retval.setLayoutParams(layoutParams);
                TextView folderName = (TextView) retval.findViewById(R.id.textViewFolderName);
                TextView textViewFolderItemCount = retval.findViewById(R.id.textViewFolderItemCount);
                ImageView imageView = (ImageView) retval.findViewById(R.id.imageView1);
                ImageView imageViewMenu = (ImageView) retval.findViewById(R.id.imageViewMenu);
                imageViewMenu.setImageResource(R.drawable.ic_sd_card);
                folderName.setText(folderNames.get(position));
                textViewFolderItemCount.setText(countVideosInFolder(folderPaths.get(position)));
                String thumbnailPath = folderThumbPaths.get(position);
                // Glide loads the folder's first video file as the tile image, centre-cropped to
                // the square, and shows ic_video_placeholder if loading fails.
                RequestBuilder<Drawable> thumbnailRequest = com.bumptech.glide.Glide.with(retval.getContext()).load(new File(thumbnailPath)).centerCrop();
                RequestBuilder<Drawable> thumbnailRequestWithDrawable = thumbnailRequest.error(R.drawable.ic_video_placeholder);
                thumbnailRequestWithDrawable.into(imageView);
                SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                String pref_ext_storage_path = settings.getString("pref_ext_storage_path", "");
                // Stripping the app's private marker-file suffix from the stored path leaves the
                // storage root it lives on. For example,
                // "/storage/sdcard1/Android/data/<package>/files/.clockplus_DoNotDelete/.file"
                // becomes "/storage/sdcard1/".
                pref_ext_storage_path = pref_ext_storage_path.replace("Android/data/" + getPackageName() + "/files/.clockplus_DoNotDelete/.file", "");
                // The empty check is needed because every path starts with "", which would mark
                // every folder with the SD-card icon.
                if (!pref_ext_storage_path.equals("")) {
                    if (folderPaths.get(position).startsWith(pref_ext_storage_path)) {
                        // The SD-card icon appears only on folders located under that storage
                        // root.
                        imageViewMenu.setVisibility(View.VISIBLE);
                    } else {
                        imageViewMenu.setVisibility(View.GONE);
                    }
                } else {
                    imageViewMenu.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
            return retval;
        }

        public final int getCount() {
            return folderPaths.size();
        }

        // The grid's click listener works from the position alone, so no item object or id is
        // supplied.
        public final Object getItem(int position) {
            return null;
        }

        public final long getItemId(int position) {
            return 0;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The saved theme index defaults to 0 when the preference has never been written.
        themeIndex = settings.getInt("pref_selected_app_number", 0);
        applyTheme();
        AppUtils.setupActivity(this);
        setContentView(R.layout.plus_fragment_images);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.strAddVideos));
        // get intent data
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
        }
        gridView = (GridView) findViewById(R.id.gridView1);
        fab = findViewById(R.id.fab);
        fab.hide();
        progressBar = findViewById(R.id.progressBar);
        new DatabaseHelper(VideosGalleryFoldersActivity.this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The position indexes the sorted folderPaths, so the tapped tile and the opened
                // path match only while the three lists stay aligned.
                Intent intent = new Intent(VideosGalleryFoldersActivity.this, VideosGalleryVideosActivity.class);
                intent.putExtra("FOLDER_PATH", folderPaths.get(position));
                intent.putExtra("FOLDER_NAME", folderName);
                startActivity(intent);
            }
        });
        // Unity Ads
        boolean pref_pro_app_purchased_boolean = AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false);
        // adContainer is assigned only in this branch, and the listener that touches it is created
        // only here too.
        if (!pref_pro_app_purchased_boolean) {
            adContainer = findViewById(R.id.mAdViewUnity);
            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);
            BannerAdListener listener = new BannerAdListener();
            // Requests a standard 320 by 50 banner for the "Banner_Android" placement.
            BannerView bannerView = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            bannerView.setListener(listener);
            bannerView.load();
            // The banner is added at once; BannerAdListener later shows or hides the container
            // depending on whether an ad loads.
            adContainer.addView(bannerView);
        }
    }

    // Unity Ads
    private RelativeLayout adContainer;

    /**
     * Shows the banner container when an ad loads and hides it on failure.
     */
    private class BannerAdListener implements BannerView.IListener {

        @Override
        public void onBannerLoaded(BannerView bannerView) {
            // The container is made visible only once an ad is actually available.
            adContainer.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        @Override
        public void onBannerClick(BannerView bannerView) {

        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
            // Hiding the container on failure keeps an empty banner area from taking up space.
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {

        }

    }

    /**
     * Queries all videos from the media store and builds the sorted folder list.
     */
    private class ScanVideosTask extends AsyncTask<String, String, String> {

        ContentResolver contentResolver;
        // Filled on the worker thread; the grid's lists are replaced from it only in
        // onPostExecute, on the UI thread, so the grid never reads a list being rebuilt.
        ArrayList<String> scannedPaths;

        @Override
        protected String doInBackground(String... args) {
            // A new list is created on the worker thread, replacing the one from onPreExecute, so
            // each scan starts empty.
            scannedPaths = new ArrayList<String>();
            String videoPath;
            try {
                contentResolver = getContentResolver();
                // Only the DATA column, the file path, is read below; the other projected columns
                // go unused.
                String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE};
                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                // moveToFirst is false on an empty result, which leaves scannedPaths empty and the
                // grid with no tiles.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        scannedPaths.add(videoPath);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
            // The result string is not used; onPostExecute reads scannedPaths instead.
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            scannedPaths = new ArrayList<String>();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute("");
            // The new path list is swapped in by reference on the UI thread, before the folder
            // lists are rebuilt from it.
            allVideoPaths = scannedPaths;
            // Next step is to build a list or only folders where videos are stored
            buildFolderList();
            //Sort all folder names
            sortFoldersByName();
            int columnsCount = 2;
            if (isTablet(VideosGalleryFoldersActivity.this)) {
                columnsCount = 4;
            }
            // The width is the value of displaySize.x minus one dpToPx(10) gap per column plus one, split evenly.
            // For 2 columns: (displaySize.x - 3 * dpToPx(10)) / 2.
            columnWidth = (ApplicationOwnGallery.displaySize.x - ((columnsCount + 1) * ApplicationOwnGallery.dpToPx(10.0F))) / columnsCount;
            gridView.setColumnWidth(columnWidth);
            // The first scan attaches the adapter; later rescans only notify it, because it
            // already reads the replaced lists.
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(folderAdapter);
            } else {
                folderAdapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task runs on every resume, so returning from a folder's video list rescans the
        // media store and rebuilds the grid.
        new ScanVideosTask().execute();
    }

}
