/*
 * Shows the hidden videos of one folder as a grid of thumbnails, built from the database rows for
 * that folder name and the "Videos" kind and rebuilt on each onResume. A tap opens a single-video
 * screen at that position. A long press or the edit menu item enters a selection mode, in which
 * taps toggle cells and a bottom bar offers unhide, delete and share. The selection is held in two
 * lists kept in step by index, one of hidden paths and one of original paths. The unhide and
 * delete tasks read these lists on a background thread, then reload from the database and leave
 * selection mode through onBackPressed. When the pro preference is not set, a Unity Ads banner
 * loads at startup, and unhiding with a network may set up an interstitial.
 */
package com.ixlevik.clockplus.plus.videos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import app.files.model.HiddenFileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Acts as the grid's long-click listener and as the click listener for the hide, delete and share
 * layouts. The long-click listener is detached while selection mode is on and restored by
 * onBackPressed.
 */
public class VideosHiddenActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener  {

    /**
     * Starts empty until onCreate reads the FOLDER_NAME extra. It serves as the title, as the
     * filter for loadVideos, and as the extra passed to the gallery and single-video screens.
     */
    String folderName = "";
    GridView gridView;
    /**
     * Side length in pixels of each square grid cell. It starts at 100 and is recomputed by
     * loadVideos from the display width and the column count before the adapter draws.
     */
    int thumbSize = 100;
    SharedPreferences prefs;
    RelativeLayout noPhotoLayout;
    /**
     * Both are read from preferences in onCreate. appNumber picks a theme in applyTheme, and
     * appColor tints the floating button.
     */
    int appNumber, appColor;
    /**
     * True while taps toggle the selection instead of opening a video. It is set by a long press
     * or the edit item and cleared by onBackPressed.
     */
    boolean selectMode = false;
    FloatingActionButton fab;
    /**
     * Rows shown in the grid. loadVideos replaces this list object on each load, and the adapter
     * reads the field, so it always sees the latest list.
     */
    ArrayList<HiddenFileItem> items = new ArrayList<>();
    /**
     * Selected hidden paths and their original paths, kept aligned by index. The first list also
     * decides which cells draw the selection overlay and check mark.
     */
    ArrayList<String> selectedPaths = new ArrayList<>(), selectedOriginalPaths = new ArrayList<>();
    MenuItem editMenuItem;
    LinearLayout topLayout, bottomMenuLayout, hideLayout, deleteLayout, shareLayout;
    TextView selectionText;
    ImageView selectAllIcon, hideIcon, deleteIcon, shareIcon;
    DatabaseHelper dbHelper;
    private RelativeLayout adLayout;
    /**
     * adsInitialized makes initUnityAds run at most once per activity instance. interstitialShown
     * lets the ready callback show an ad only until one has been shown.
     */
    private boolean adsInitialized = false;
    private boolean interstitialShown = false;

    /**
     * Reads the shared items and selectedPaths fields directly, so any change to either needs
     * notifyDataSetChanged to appear. getItem and getItemId return no data, and the click handlers
     * work from the position alone.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are. Every visible state below is set on each
            // call, so a reused cell carries nothing over from its previous position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.plus_activity_images_hidden_list_items, parent, false);
            }

            // Forces the cell into a thumbSize square. loadVideos sets the grid's column width to
            // the same value, so the cells tile evenly.
            final ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = thumbSize;
            params.width = thumbSize;
            convertView.setLayoutParams(params);
            ImageView selectedOverlay = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView selectedCheckbox = (ImageView) convertView.findViewById(R.id.checkBox1);
            ImageView videoOverlay = (ImageView) convertView.findViewById(R.id.imageViewPlay);
            // The play overlay is shown for every cell, since every entry on this screen is a
            // video.
            videoOverlay.setVisibility(View.VISIBLE);
            ImageView cloudIcon = (ImageView) convertView.findViewById(R.id.imageViewCloud);

           // A sync state of 0 hides the cloud icon, and any other value shows it.
           if (items.get(position).getSyncState() == 0) {
               cloudIcon.setVisibility(View.GONE);
           } else cloudIcon.setVisibility(View.VISIBLE);
            if (selectedPaths.contains(items.get(position).getPath())) {
                selectedOverlay.setVisibility(View.VISIBLE);
                selectedCheckbox.setVisibility(View.VISIBLE);
            } else {
                selectedOverlay.setVisibility(View.GONE);
                selectedCheckbox.setVisibility(View.GONE);
            }

            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.imageView1);
            // Glide loads a frame from the local hidden file, crops it to fill the square, and
            // falls back to the video placeholder if loading fails. An exception raised while
            // starting the load is only printed, so the cell is still returned.
            try {
                String imagePath = items.get(position).getPath();
                com.bumptech.glide.Glide
                        .with(convertView.getContext())
                        .load(new File(imagePath))
                        .centerCrop().error(R.drawable.ic_video_placeholder)
                        .into(thumbnail);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme preference is read and applied before setContentView, because the layout is
        // inflated with the theme in force at that moment.
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        appNumber = prefs.getInt("pref_selected_app_number", 0);
        appColor = prefs.getInt("pref_selected_app_color", androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();
        AppUtils.setupActivity(this);
        setContentView(R.layout.plus_activity_images_hidden);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        dbHelper = new DatabaseHelper(this);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        ColorStateList csl = new ColorStateList(new int[][]{new int[]{0}}, new int[]{appColor});
        fab.setBackgroundTintList(csl);

        // Opens the video gallery folders screen with the current folder name. When this screen
        // becomes visible again, onResume reloads the grid.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent in = new Intent(VideosHiddenActivity.this, VideosGalleryFoldersActivity.class);
                in.putExtra("FOLDER_NAME", folderName);
                startActivity(in);
            }
        });

        // Without extras, folderName stays empty, the default title stays, and loadVideos queries
        // with the empty name.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            setTitle(folderName);
        }

        gridView = (GridView) findViewById(R.id.gridView1);

        // No Photo Layout
        TextView textViewNoPhoto = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView imageViewNoPhoto = (ImageView) findViewById(R.id.imageViewNoPhoto);
        textViewNoPhoto.setText(getResources().getString(R.string.strNoVideoAvailable));
        imageViewNoPhoto.setBackgroundResource(R.drawable.ic_video_no);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In selection mode a tap toggles the cell. Otherwise the grid position and the
                // folder name are passed to the single-video screen, rather than the file path.
                if (selectMode) {

                    toggleSelection(position);
                } else {

                    Intent intent = new Intent(VideosHiddenActivity.this, VideosHiddenSingleActivity.class);
                    intent.putExtra("FOLDER_NAME", folderName);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            }
        });
        gridView.setOnItemLongClickListener(this);

        // Top Layout
        topLayout = (LinearLayout) findViewById(R.id.layTop);
        // The top bar and the bottom menu start hidden and appear only in selection mode.
        topLayout.setVisibility(View.GONE);

        // Bottom Menu
        bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
        // Reads the same preference and default as appColor, so the bottom menu matches the button
        // tint.
        int bottomMenuBackgroundColor = prefs.getInt("pref_selected_app_color", androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenuLayout.setBackgroundColor(bottomMenuBackgroundColor);
        bottomMenuLayout.setVisibility(View.GONE);

        hideLayout = (LinearLayout) findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);

        deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);

        shareLayout = (LinearLayout) findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);

        selectionText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        hideIcon = (ImageView) findViewById(R.id.imageViewHide);
        deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
        shareIcon = (ImageView) findViewById(R.id.imageViewShare);
        // The three action icons are tinted white to show on the colored bottom menu.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When every item is selected, this clears both lists. Otherwise it rebuilds both
                // from items in order, so index i of each list comes from the same item. With 3 of
                // 5 selected, one click selects all 5 and shows (5/5). With no items, 0 equals 0,
                // so the lists are cleared and the icon stays unchecked.
                if (selectedPaths.size() == items.size()) {
                    selectedOriginalPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else if (selectedPaths.size() >= 0) {
                    selectedOriginalPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();

                    for (int i = 0; i < items.size(); i++) {
                        selectedPaths.add(items.get(i).getPath());
                        selectedOriginalPaths.add(items.get(i).getOriginalPath());
                    }
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }
                selectionText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + items.size() + ")");
                adapter.notifyDataSetChanged();
            }
        });

        // The layout's hide action is relabeled and given the unlock icon, since every file listed
        // here is already hidden and the action restores it.
        TextView textViewHide = (TextView) findViewById(R.id.textViewHide);
        textViewHide.setText(getResources().getString(R.string.strUnhide));
        hideIcon.setImageResource(R.drawable.ic_unlock);

        // Ads load only when the pro purchase preference is false or missing. The banner container
        // becomes visible only once the banner reports that it loaded.
        if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {

            adLayout = (RelativeLayout) findViewById(R.id.mAdViewUnity);
            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);
            final BannerAdListener bannerAdListener = new BannerAdListener();

            // A 320 by 50 banner for the Banner_Android placement is added to the container right
            // after loading starts. The listener then shows or hides the container once the result
            // arrives.
            final BannerView bannerView = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            bannerView.setListener(bannerAdListener);
            bannerView.load();
            adLayout.addView(bannerView);
        }
    }

    /**
     * Shows adLayout when the banner loads and hides it on failure. It is created only on the
     * non-pro path, where adLayout has been assigned.
     */
    private class BannerAdListener implements BannerView.IListener {
        public void onBannerLoaded (BannerView bannerAdView) {
            adLayout.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }
        public void onBannerClick (BannerView bannerAdView) {}
        public void onBannerFailedToLoad (BannerView bannerAdView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
            adLayout.setVisibility(View.GONE);
        }
        public void onBannerLeftApplication (BannerView bannerView) {}
    }

    /**
     * Adds or removes the item's hidden and original paths together, so the two lists stay aligned
     * by index. It then refreshes the counter, the select-all icon and the grid. With 5 items,
     * selecting the fifth after four gives (5/5) and the checked icon.
     */
    private void toggleSelection(int pos) {

        if (selectedPaths.contains(items.get(pos).getPath())) {
            selectedPaths.remove(items.get(pos).getPath());
            selectedOriginalPaths.remove(items.get(pos).getOriginalPath());

        } else {
            selectedPaths.add(items.get(pos).getPath());
            selectedOriginalPaths.add(items.get(pos).getOriginalPath());
        }
        selectionText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + items.size() + ")");
        if (selectedPaths.size() == items.size()) {
            selectAllIcon.setImageResource(R.drawable.ic_check);
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the edit item only when there are items. loadVideos calls invalidateOptionsMenu, so
     * this runs again after each load. editMenuItem is the first item of menu_edit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        editMenuItem = menu.getItem(0);
        if (items.size() == 0) {
            editMenuItem.setVisible(false);
        } else {
            editMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (selectMode) {
            selectMode = false;
            fab.show();

            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            // Entering selection mode detaches the long-click listener, so further long presses do
            // nothing until onBackPressed restores it. It also swaps the up arrow for a close
            // icon, hides the edit item and selects the pressed cell.
            selectMode = true;
            fab.hide();
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }

            toggleSelection(pos);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaves selection mode and discards the selection, or closes the screen when not
        // selecting. The up button and both tasks' onPostExecute call this, so they all exit
        // selection mode the same way.
        if (selectMode) {
            selectedPaths.clear();
            selectedOriginalPaths.clear();
            adapter.notifyDataSetChanged();
            selectMode = false;
            fab.show();

            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The edit item enters selection mode without selecting anything, so the counter shows
            // (0/n) and select-all starts unchecked.
            case R.id.action_edit:
                if (!selectMode) {
                    selectMode = true;
                    fab.hide();
                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    gridView.setOnItemLongClickListener(null);
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }

                    selectionText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + items.size() + ")");
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }
                return true;

            // The up button shares back's logic. In selection mode it ends the selection, matching
            // the close icon, instead of closing the screen.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps appNumber 0 to 24 onto the matching themes, and any other value leaves the theme
     * unchanged. It must run before setContentView to affect the inflated layout.
     */
    private void applyTheme() {

        if (appNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (appNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (appNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (appNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (appNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (appNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (appNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (appNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (appNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (appNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (appNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (appNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (appNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (appNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (appNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (appNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (appNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (appNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (appNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (appNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (appNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (appNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (appNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (appNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (appNumber == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The empty-state layout is shown first, and loadVideos hides it again when rows are
        // found. Reloading here picks up changes made while the screen was paused.
        noPhotoLayout.setVisibility(View.VISIBLE);
        loadVideos();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layHide:
                // With a network and no pro purchase, the interstitial setup runs once per
                // activity. The unhide goes ahead whether or not an ad is set up.
                if (AppUtils.isNetworkAvailable(VideosHiddenActivity.this)) {
                    if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
                        if (!adsInitialized) {
                            adsInitialized = true;
                            initUnityAds();
                        }
                    }
                }
                unhideSelected();
                break;

            case R.id.layDelete:
                showDeleteConfirm();
                break;

            case R.id.layShare:
                shareSelected();
                break;
        }
    }

    /**
     * Asks for confirmation before DeleteVideosTask runs, and the negative button does nothing.
     * The selection is not checked here, so with nothing selected the task deletes nothing and
     * only reloads and leaves selection mode.
     */
    private void showDeleteConfirm() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strDeleteVideo));
        builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedVideos));
        builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteVideosTask().execute();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * An empty selection only shows a toast and stays in selection mode.
     */
    private void unhideSelected() {
        if (selectedPaths.size() == 0) {
            Toast.makeText(this, getString(R.string.strNoVideosSelected), Toast.LENGTH_SHORT).show();
        } else {
            new UnhideVideosTask().execute();
        }
    }

    /**
     * Moves each selected hidden file back to where it belongs, behind a progress dialog showing
     * bytes and file count. totalSize is summed in onPreExecute, copiedBytes grows in
     * doInBackground, and lastUpdate throttles the dialog updates. A database row is deleted only
     * when its file's move, or its copy and delete, succeeded.
     */
    private class UnhideVideosTask extends AsyncTask<String, String, Boolean> {

        Dialog dialog;
        long totalSize = 0, copiedBytes = 0, lastUpdate = 0;
        TextView titleText, subText, numberText;
        DonutProgress donutProgress;

        @Override
        protected Boolean doInBackground(String... params) {

            // selectedPaths and selectedOriginalPaths are paired by index: entry i of each belongs to
            // the same item. Every place that changes the selection adds to or removes from both
            // together, so this loop can read the restore target for each hidden file.
            for (int i = 0; i < selectedPaths.size(); i++) {

                String hiddenFile = selectedPaths.get(i);
                String targetFile = selectedOriginalPaths.get(i);
                String fileName = AppUtils.getFileName(targetFile);

                // Only storage types 0 and 1 are handled. An item of any other type is skipped and
                // keeps its file and row.
                int storageType = AppUtils.getStorageType(VideosHiddenActivity.this, targetFile);
                if (storageType == 0) {
                    // For type 0, the file's whole length is counted and published before the
                    // rename, because renameTo moves the file without a byte loop to report from.
                    copiedBytes += new File(hiddenFile).length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copiedBytes));

                    // Only a successful rename leads to the media scan and the row deletion. On
                    // failure, both the hidden file and its row stay.
                    if (new File(hiddenFile).renameTo(new File(targetFile))) {

                        AppUtils.scanMediaFile(VideosHiddenActivity.this, targetFile);
                        dbHelper.deleteHiddenFile(hiddenFile);
                    }
                } else if (storageType == 1) {

                    boolean completed = false;
                    // Type 1 copies the bytes instead of renaming. The hidden file is deleted only
                    // after the copy finishes.
                    if (prefs.getString("pref_ext_uri_tree", "").equals("")) {

                        // Without a granted tree URI the file is restored to the internal storage folder
                        String dir = prefs.getString("pref_int_storage_name", "") + "/" + "clockplus";
                        // targetFile is reassigned so that the media scan below points at the copy
                        // actually written, not at the original path.
                        targetFile = dir + "/" + fileName;
                        try (InputStream in = new FileInputStream(hiddenFile);
                             OutputStream out = new FileOutputStream(targetFile)) {
                            byte data[] = new byte[8192];
                            int count;
                            // The copy reads in 8 KB chunks. lastUpdate starts at 0, so the first
                            // chunk of the task always publishes, and later updates are at least
                            // 500 ms apart.
                            while ((count = in.read(data)) > 0) {

                                out.write(data, 0, count);
                                copiedBytes += count;

                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastUpdate > 500) {
                                    lastUpdate = currentTime;
                                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copiedBytes));
                                }
                            }
                            completed = true;

                        } catch (IOException e) {
                            e.printStackTrace();
                            completed = false;
                        }
                    } else {

                        // With a tree URI, the parent folder of the original path is resolved as a
                        // DocumentFile, and a new file with the original name is created there and
                        // written through the content resolver.
                        String targetDir = targetFile.substring(0, targetFile.lastIndexOf("/"));
                        DocumentFile documentDir = AppUtils.getDocumentFile(targetDir, VideosHiddenActivity.this);
                        DocumentFile file = documentDir.createFile("", fileName);

                        try (InputStream in = new FileInputStream(hiddenFile);
                             OutputStream out = getContentResolver().openOutputStream(file.getUri())) {
                            byte data[] = new byte[8192];
                            int count;
                            while ((count = in.read(data)) > 0) {

                                out.write(data, 0, count);
                                copiedBytes += count;

                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastUpdate > 500) {
                                    lastUpdate = currentTime;
                                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copiedBytes));
                                }
                            }
                            completed = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            completed = false;
                        }
                    }

                    // The hidden file is removed only after a complete copy. If that deletion
                    // fails, both copies remain and the row is kept, so the item still appears in
                    // the grid.
                    if (completed && new File(hiddenFile).delete()) {

                        AppUtils.scanMediaFile(VideosHiddenActivity.this, targetFile);
                        dbHelper.deleteHiddenFile(hiddenFile);
                    }
                }
            }
            // The result is always false, and onPostExecute does not read it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread after all files are processed. It starts a sync, empties both
            // selection lists, reloads from the database, closes the dialog, and then leaves
            // selection mode.
            AppUtils.startSync(VideosHiddenActivity.this, false);
            selectedPaths = new ArrayList<>();
            selectedOriginalPaths = new ArrayList<>();
            loadVideos();
            adapter.notifyDataSetChanged();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            onBackPressed();
        }

        @Override
        protected void onProgressUpdate(final String... progress) {
            super.onProgressUpdate(progress);
            try {
                String numberOfFiles = progress[0];
                String strProgress = AppUtils.formatFileSize(Long.parseLong(progress[1]));
                String strCopiedBytes = AppUtils.formatFileSize(Long.parseLong(progress[2]));
                // The percentage is worked out in long arithmetic before the float conversion, so
                // it is a whole number. For example, 150 MB copied of 400 MB gives 15000/400 = 37.
                // A totalSize of 0 makes the division throw, and the catch leaves the views
                // unchanged.
                float currentProgress = Long.parseLong(progress[2]) * 100 / Long.parseLong(progress[1]);
                donutProgress.setProgress((int) currentProgress);
                subText.setText(strCopiedBytes + "/" + strProgress);
                // The total file count comes from selectedPaths, which stays filled until
                // onPostExecute replaces it.
                numberText.setText(numberOfFiles + "/" + selectedPaths.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

            // A non-cancelable custom dialog covers the screen for the whole task. Its views are
            // kept in fields so onProgressUpdate can reach them.
            dialog = new Dialog(VideosHiddenActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_progress_dialog_custom);
            dialog.setCancelable(false);
            donutProgress = (DonutProgress) dialog.findViewById(R.id.donut_progress);
            titleText = (TextView) dialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.strDecrypting));
            subText = (TextView) dialog.findViewById(R.id.textViewSubText);
            numberText = (TextView) dialog.findViewById(R.id.textViewNumberOfFiles);

            // The total is summed from the hidden files' lengths before any work starts. Files
            // that do not exist count as 0.
            totalSize = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalSize += new File(selectedPaths.get(i)).length();
            }
            donutProgress.setMax(100);
            subText.setText("0/" + AppUtils.formatFileSize(totalSize));
            numberText.setText("1/" + selectedPaths.size());
            donutProgress.setProgress(0);
            dialog.show();
        }
    }

    /**
     * Permanently deletes the selected hidden files behind a non-cancelable progress dialog. Each
     * deleted file is dropped from the grid and from the database, while files that fail to delete
     * keep both.
     */
    private class DeleteVideosTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Boolean result) {

            // Starts a sync, reloads from the database so the grid matches the remaining rows, and
            // leaves selection mode, which also clears the selection lists.
            AppUtils.startSync(VideosHiddenActivity.this, false);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            loadVideos();
            onBackPressed();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideosHiddenActivity.this);
            progressDialog.setTitle(getString(R.string.strDeletingVideo));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            boolean success = false;
            for (int i = 0; i < selectedPaths.size(); i++) {

                String filePath = selectedPaths.get(i);
                success = new File(filePath).delete();
                if (success) {
                    // success is overwritten on each pass, so the value returned reflects the last
                    // file only. onPostExecute does not read it. The grid's list changes on the UI
                    // thread only, together with its notification.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (HiddenFileItem item : items) {
                                if (item.getPath().equals(filePath)) {
                                    items.remove(item);
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // The row is deleted on the background thread right after the grid update is
                    // posted, without waiting for that update to run.
                    dbHelper.deleteHiddenFile(filePath);
                }
            }
            return success;
        }
    }

    /**
     * Rebuilds items from this folder's hidden-file rows of the Videos kind, then sizes the grid
     * cells and refreshes the empty state and the menu.
     */
    private void loadVideos() {

        items = new ArrayList<>();
        Cursor cursor = dbHelper.getHiddenFiles(folderName, "Videos");
        if (cursor != null && cursor.moveToFirst()) {
            do {

                String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID")));
                String path = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                String originalPath = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                int syncStatus = cursor.getInt(cursor.getColumnIndex("HiddenFilesIsSync"));
                // The value passed as size is the cursor's row count, which is the same for every
                // item in one load.
                String size = String.valueOf(cursor.getCount());
                items.add(new HiddenFileItem(id, AppUtils.getFileName(path), path, size, originalPath,syncStatus));

            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }

        // Uses 3 columns, or 5 on large and extra-large screens.
        int column = 3;
        if (isTablet(this)) {
            column = 5;
        }

        int padding = ApplicationOwnGallery.dpToPx(1.0F);
        // Subtracts one padding before, between and after the columns, then splits the rest
        // evenly. With a 1080 px display, 3 columns and a 3 px padding: (1080 - 4*3)/3 = 356.
        thumbSize = (ApplicationOwnGallery.displaySize.x - (column + 1) * padding) / column;
        gridView.setColumnWidth(thumbSize);
        // The adapter is attached on the first load. Later loads only notify it, since it reads
        // the replaced items field.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (items.size() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.GONE);
        }
        // Makes onCreateOptionsMenu run again so the edit item's visibility follows the new item
        // count.
        invalidateOptionsMenu();
    }

    /**
     * Counts both large and extra-large screen layouts as tablets, which picks the wider grid.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Registers the interstitial listener before initializing, so the ready callback is in place
     * when a placement becomes ready.
     */
    private void initUnityAds() {
        boolean testMode = false;
        UnityAds.addListener(new InterstitialAdsListener());
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", testMode);
    }

    private class InterstitialAdsListener implements IUnityAdsListener {
        /**
         * Any placement becoming ready triggers showInterstitial until one has been shown.
         * showInterstitial then checks that Interstitial_Android itself is ready.
         */
        public void onUnityAdsReady(String placementId) {
            Log.d("Unity Ads", "Interstitial ready");
            if (!interstitialShown) {
                showInterstitial();
            }
        }
        public void onUnityAdsStart(String placementId) {
            Log.d("Unity Ads", "Interstitial started");
        }
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            Log.d("Unity Ads", "Interstitial finished");
        }
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            Log.d("Unity Ads", "Interstitial error: " + message);
        }
    }

    /**
     * interstitialShown is set only when the placement is ready and shown, so a later ready
     * callback can try again if it was not.
     */
    public void showInterstitial() {
        if (UnityAds.isReady("Interstitial_Android")) {
            interstitialShown = true;
            UnityAds.show(this, "Interstitial_Android");
        }
    }

    /**
     * Shares the hidden paths, not the original ones. The selection and selection mode stay as
     * they were.
     */
    private void shareSelected() {
        AppUtils.sharePaths(this, selectedPaths);
    }
}
