/*
 * Lists the files that the database records as hidden under one folder and lets the user open,
 * share, delete or restore them, either one at a time from a per-file dialog or in bulk in a
 * multi-select mode. onResume calls loadFiles, which rebuilds `files` from a cursor, and the
 * anonymous adapter draws one row per entry. Selection state is held in two parallel lists,
 * selectedPaths and selectedOriginalPaths. MoveFilesTask and DeleteFilesTask read these lists on a
 * background thread, then reset them and reload. singleItemAction tells the tasks whether to leave
 * selection mode afterwards, and ads are set up only when the network is up and the purchase flag
 * is false.
 */
package com.ixlevik.clockplus.plus.files;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.files.model.HiddenFileItem;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Activity_File_Hidden extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Filled from the FOLDER_NAME extra. It filters the database query in loadFiles and is passed
     * on to the picker, and it stays at its initial value when the activity is started without
     * extras.
     */
    private String folderName = "";
    private DatabaseHelper database;
    /**
     * Read from preferences in onCreate just before applyTheme runs; only 0 to 24 select a style.
     */
    private int themeIndex;
    private FloatingActionButton fab;
    private ListView listView;
    private RelativeLayout noPhotoLayout;

    //Show options in menu
    private MenuItem editMenuItem;

    //For selection mode
    private boolean selectionMode = false;
    /**
     * Both are shown only while selection mode is on. Entering and leaving the mode toggles them
     * together with the fab.
     */
    private LinearLayout bottomMenu, topLayout;

    private TextView selectionText;
    private ImageView selectAllImage;
    /**
     * Replaced with a new list on every loadFiles call. The adapter and click handlers read the
     * field directly, so a list position always refers to the latest load.
     */
    private ArrayList<HiddenFileItem> files = new ArrayList<>();

    //For selecting items
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Parallel to selectedPaths. Every add and remove touches both lists together, so index i of
     * each list describes the same file: its hidden path and the path it is restored to.
     */
    private ArrayList<String> selectedOriginalPaths = new ArrayList<>();
    /**
     * Read from the same preference as the fab tint. It colours the row icons, the bottom menu and
     * the title of the per-file dialog.
     */
    private int accentColor;
    private RelativeLayout adLayout;
    /**
     * Makes initUnityAds run at most once per activity instance, however many times the unhide
     * button is pressed.
     */
    private boolean unityInitialized = false;
    /**
     * Set as soon as an interstitial is shown, so later ready callbacks do not show another one.
     */
    private boolean interstitialShown = false;

    /**
     * getItem returns null and getItemId returns 0, so every handler looks rows up by position in
     * `files` instead of through the adapter.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return files.size();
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
            // A recycled row is reused as-is, and a new row is inflated only when there is nothing
            // to recycle.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.plus_activity_files_hidden_list_items, parent, false);
            }

            ImageView check = ((ImageView) convertView.findViewById(R.id.checkBox1));
            LinearLayout main = ((LinearLayout) convertView.findViewById(R.id.layMain));

            // Selection is matched by hidden path. Both branches set the background and the check
            // mark, because a recycled row would otherwise keep the highlight of the row it last
            // showed.
            if (selectedPaths.contains(files.get(position).getPath())) {
                main.setBackgroundColor(Color.parseColor("#4D0097A7"));
                check.setVisibility(View.VISIBLE);
            } else {
                main.setBackgroundColor(Color.TRANSPARENT);
                check.setVisibility(View.GONE);
            }

            final ImageView imageView = convertView.findViewById(R.id.imageViewCoverImage);
            // The accent tint is applied first so that placeholder and type icons show in the
            // accent colour; a real thumbnail clears it below.
            imageView.setColorFilter(accentColor);

            // Rows are checked in this order: image, then video, then audio, with a generic file
            // icon as the fallback. Each check is made on the hidden path.
            if (AppUtils.isImageFile(files.get(position).getPath())) {
                try {
                    String image_string = files.get(position).getPath();
                    // An empty path gets the placeholder directly instead of a load request.
                    if (!image_string.equals("")) {

                        // Picasso decodes the file scaled to 256x256 and center-cropped, and shows
                        // the placeholder if decoding fails.
                        RequestCreator request = Picasso.get().load(new File(image_string));
                        request.resize(256, 256);
                        request.error(R.drawable.ic_image_placeholder);
                        request.centerCrop();
                        request.into(imageView);

                        // Cleared right after the request is queued, so the error placeholder also
                        // shows untinted.
                        imageView.clearColorFilter();
                    } else {
                        imageView.setImageResource(R.drawable.ic_image_placeholder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (AppUtils.isVideoFile(files.get(position).getPath())) {
                try {
                    String image_string = files.get(position).getPath();
                    // Glide loads the video file into the same view, with the video placeholder
                    // shown both while loading and on failure.
                    Glide.with(Activity_File_Hidden.this)
                            .load(new File(image_string))
                            .centerCrop()
                            .placeholder(R.drawable.ic_video_placeholder)
                            .error(R.drawable.ic_video_placeholder)
                            .into(imageView);

                    imageView.clearColorFilter();

                } catch (Exception e) {
                    // If setting up the request throws, the row still gets the video placeholder,
                    // which keeps the accent tint.
                    imageView.setImageResource(R.drawable.ic_video_placeholder);
                    e.printStackTrace();
                }
            } else {
                // Audio files and all other files get static icons and keep the accent tint.
                if (AppUtils.isAudioFile(files.get(position).getPath())) {
                    imageView.setImageResource(R.drawable.ic_file_audio);
                } else {
                    imageView.setImageResource(R.drawable.ic_file_file);
                }
            }

            ((TextView) convertView.findViewById(R.id.textViewFolderName)).setText(files.get(position).getName());

            return convertView;
        }

    };

    /**
     * Set to true only by the per-file dialog before it starts a task. Each task's onPostExecute
     * reads it, calls onBackPressed only when it is false (bulk actions end selection mode), and
     * then resets it.
     */
    private boolean singleItemAction = false;

    /**
     * Must run before setContentView so that views inflate with the chosen style. For example,
     * themeIndex 3 selects AppThemeForAll3, while a value outside 0 to 24 matches no branch and
     * leaves the theme unchanged.
     */
    private void applyTheme() {
        if (themeIndex == 0) {
            this.setTheme(R.style.AppThemeForAll);
        }

        if (themeIndex == 1) {
            this.setTheme(R.style.AppThemeForAll1);
        }

        if (themeIndex == 2) {
            this.setTheme(R.style.AppThemeForAll2);
        }

        if (themeIndex == 3) {
            this.setTheme(R.style.AppThemeForAll3);
        }

        if (themeIndex == 4) {
            this.setTheme(R.style.AppThemeForAll4);
        }

        if (themeIndex == 5) {
            this.setTheme(R.style.AppThemeForAll5);
        }

        if (themeIndex == 6) {
            this.setTheme(R.style.AppThemeForAll6);
        }

        if (themeIndex == 7) {
            this.setTheme(R.style.AppThemeForAll7);
        }

        if (themeIndex == 8) {
            this.setTheme(R.style.AppThemeForAll8);
        }

        if (themeIndex == 9) {
            this.setTheme(R.style.AppThemeForAll9);
        }

        if (themeIndex == 10) {
            this.setTheme(R.style.AppThemeForAll10);
        }

        if (themeIndex == 11) {
            this.setTheme(R.style.AppThemeForAll11);
        }

        if (themeIndex == 12) {
            this.setTheme(R.style.AppThemeForAll12);
        }

        if (themeIndex == 13) {
            this.setTheme(R.style.AppThemeForAll13);
        }

        if (themeIndex == 14) {
            this.setTheme(R.style.AppThemeForAll14);
        }

        if (themeIndex == 15) {
            this.setTheme(R.style.AppThemeForAll15);
        }

        if (themeIndex == 16) {
            this.setTheme(R.style.AppThemeForAll16);
        }

        if (themeIndex == 17) {
            this.setTheme(R.style.AppThemeForAll17);
        }

        if (themeIndex == 18) {
            this.setTheme(R.style.AppThemeForAll18);
        }

        if (themeIndex == 19) {
            this.setTheme(R.style.AppThemeForAll19);
        }

        if (themeIndex == 20) {
            this.setTheme(R.style.AppThemeForAll20);
        }

        if (themeIndex == 21) {
            this.setTheme(R.style.AppThemeForAll21);
        }

        if (themeIndex == 22) {
            this.setTheme(R.style.AppThemeForAll22);
        }

        if (themeIndex == 23) {
            this.setTheme(R.style.AppThemeForAll23);
        }

        if (themeIndex == 24) {
            this.setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Only the ready callback acts. It shows the interstitial once, and the other callbacks just
     * log.
     */
    private class UnityInterstitialListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsStart(String placementId) {
            Log.d("Unity Ads", "Interstitial started");
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            Log.d("Unity Ads", "Interstitial finished");
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            Log.d("Unity Ads", "Interstitial ready");
            if (!interstitialShown)
                showInterstitialAd();
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.d("Unity Ads", "Interstitial error: " + s);
        }
    }

    /**
     * Called only from the unhide button, behind the unityInitialized guard. The listener is added
     * before initialize so that it is in place when the ready callback comes.
     */
    private void initUnityAds() {
        UnityAds.addListener(new UnityInterstitialListener());
        UnityAds.initialize(this, "UNITY_GAME_ID", false);
    }

    /**
     * Does nothing when the placement is not ready. The flag is set before show, so a ready
     * callback that arrives during the ad does not show it again.
     */
    public void showInterstitialAd() {
        if(UnityAds.isReady("Interstitial_Android")) {
            interstitialShown = true;
            UnityAds.show(this, "Interstitial_Android");
        }
    }

    /**
     * Shows the banner container once a banner loads and hides it on failure. adLayout is assigned
     * in the same onCreate branch that creates the banner, so it is set whenever these callbacks
     * run.
     */
    private class UnityBannerListener implements BannerView.IListener {

        @Override
        public void onBannerLoaded(BannerView bannerView) {
            adLayout.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        @Override
        public void onBannerClick(BannerView bannerView) {
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + String.valueOf(errorInfo));
            adLayout.setVisibility(View.GONE);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
        }

    }

    /**
     * Also reached from the home button and from the tasks' onPostExecute. In selection mode it
     * clears both selection lists, restores the normal UI and reattaches the long-click listener
     * that was removed on entry; otherwise it closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            selectedPaths.clear();
            selectedOriginalPaths.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            listView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            finish();
        }
    }

    /**
     * Handles the three bottom-menu buttons. They act on the current selection lists.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layShare:
                shareSelectedFiles();
                break;

            case R.id.layHide:
                // Ad initialization runs only with network and no purchase, while the move task
                // starts in every case.
                if (AppUtils.isNetworkAvailable(this) && !AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
                    if(!unityInitialized) {
                        unityInitialized = true;
                        initUnityAds();
                    }
                }
                moveSelectedFiles();
                break;

            case R.id.layDelete:
                showDeleteConfirmation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both preferences are read before applyTheme because the theme has to be set before
        // setContentView inflates the layout.
        themeIndex = AppUtils.getIntPref(this, "pref_selected_app_number", 0);
        int selectedColorAccent = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        applyTheme();

        setContentView(R.layout.plus_activity_files_hidden);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        database = new DatabaseHelper(this);

        fab = findViewById(R.id.fab);
        // A colour state list with one entry, so the fab background takes selectedColorAccent in
        // every state.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{selectedColorAccent}
        );
        fab.setBackgroundTintList(colorStateList);

        // Opens the picker for the same folder. onResume reloads the list, so files added there
        // show up on return.
        fab.setOnClickListener(v -> {
            Intent intent = new Intent(Activity_File_Hidden.this, Activity_File_Picker.class);
            intent.putExtra("FOLDER_NAME", folderName);
            startActivity(intent);
        });

        // Without extras, folderName keeps its initial value and the title is not changed.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            setTitle(folderName);
        }

        listView = findViewById(R.id.listView1);
        noPhotoLayout = findViewById(R.id.layNoPhoto);
        ((TextView) findViewById(R.id.textViewNoPhoto)).setText(getString(R.string.strNoHiddenFilesFound));
        // A tap toggles the row in selection mode and opens the per-file dialog otherwise.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (selectionMode) {
                toggleSelection(position);
            } else {
                showFileOptionsDialog(position);
            }

        });

        listView.setOnItemLongClickListener(this);

        topLayout = findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenu = findViewById(R.id.layBottomMenu);
        accentColor = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenu.setBackgroundColor(accentColor);
        bottomMenu.setVisibility(View.GONE);

        (findViewById(R.id.layHide)).setOnClickListener(this);
        (findViewById(R.id.layDelete)).setOnClickListener(this);
        (findViewById(R.id.layShare)).setOnClickListener(this);

        selectionText = findViewById(R.id.textViewSelectImages);
        selectAllImage = findViewById(R.id.imageViewSelectAll);
        selectAllImage.setImageResource(R.drawable.ic_uncheck);

        ImageView hide = findViewById(R.id.imageViewHide);
        ImageView delete = findViewById(R.id.imageViewDelete);
        ImageView share = findViewById(R.id.imageViewShare);
        hide.setColorFilter(Color.WHITE);
        delete.setColorFilter(Color.WHITE);
        share.setColorFilter(Color.WHITE);

        // If every row is already selected, the tap clears both lists. Otherwise it rebuilds both
        // lists from `files` in list order, which keeps them paired by index. For example, with 2
        // of 5 selected, a tap gives 5/5 and the checked icon.
        selectAllImage.setOnClickListener(v -> {
            if (selectedPaths.size() == files.size()) {
                selectedOriginalPaths = new ArrayList<>();
                selectedPaths = new ArrayList<>();
                selectAllImage.setImageResource(R.drawable.ic_uncheck);
            } else {
                selectedOriginalPaths = new ArrayList<>();
                selectedPaths = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    selectedPaths.add(files.get(i).getPath());
                    selectedOriginalPaths.add(files.get(i).getOriginalPath());
                }

                selectAllImage.setImageResource(R.drawable.ic_check);
            }
            // The counter shows selected over total, for example "(5/5)", followed by a redraw of
            // the row highlights.
            selectionText.setText(getString(R.string.strSelectFiles) + " (" + selectedPaths.size() + "/" + files.size() + ")");
            adapter.notifyDataSetChanged();
        });

        ((TextView) findViewById(R.id.textViewHide)).setText(getString(R.string.strUnhide));
        hide.setImageResource(R.drawable.ic_unlock);

        // The banner is created only with network and no purchase flag. adLayout is assigned only
        // here, which the banner listener relies on.
        if (AppUtils.isNetworkAvailable(this) && !AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
            adLayout = findViewById(R.id.mAdViewUnity);
            UnityAds.initialize(this, "UNITY_GAME_ID", null,false, true);
            UnityBannerListener bannerListener = new UnityBannerListener();
            // Requests a banner 320 wide by 50 high and adds it to the container; the container
            // becomes visible once the banner loads.
            BannerView bottomBanner = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            bottomBanner.setListener(bannerListener);
            bottomBanner.load();
            adLayout.addView(bottomBanner);
        }
    }

    /**
     * loadFiles calls invalidateOptionsMenu, so this runs again after every reload and hides the
     * edit item while the folder is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Takes the first item of menu_edit as the edit action, which onBackPressed and selection
        // mode show and hide.
        editMenuItem = menu.getItem(0);
        if (files.size() == 0) {
            editMenuItem.setVisible(false);
        } else {
            editMenuItem.setVisible(true);
        }
        return true;
    }

    /**
     * A long press enters selection mode with the pressed row already selected. The listener is
     * detached on entry, so later long presses are not delivered here until onBackPressed
     * reattaches it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) {
            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            selectionMode = true;
            fab.hide();
            bottomMenu.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            // Detaching the listener means a long press in selection mode falls through to a
            // normal tap, which toggles the row.
            listView.setOnItemLongClickListener(null);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
            toggleSelection(position);
        }

        return true;
    }

    /**
     * The edit action enters selection mode with nothing selected, unlike a long press. The home
     * button goes through onBackPressed, so it either leaves selection mode or closes the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                if (!selectionMode) {
                    selectionMode = true;
                    fab.hide();
                    bottomMenu.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    listView.setOnItemLongClickListener(null);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    }
                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }

                    // Resets the counter and the select-all icon to match the current selection
                    // lists.
                    selectionText.setText(getString(R.string.strSelectFiles) + " (" + selectedPaths.size() + "/" + files.size() + ")");
                    selectAllImage.setImageResource(R.drawable.ic_uncheck);
                }

                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads on every resume, so changes made in the picker or by the tasks are shown. loadFiles
     * then decides whether the empty-state view stays visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        noPhotoLayout.setVisibility(View.VISIBLE);
        loadFiles();
    }

    /**
     * Adds or removes the row's hidden and original paths together, keeping the two lists paired.
     * The counter then reads, for example, "(3/10)", and the select-all icon is checked only when
     * every row is selected.
     */
    private void toggleSelection(int position) {
        if (selectedPaths.contains(files.get(position).getPath())) {
            selectedPaths.remove(files.get(position).getPath());
            selectedOriginalPaths.remove(files.get(position).getOriginalPath());
        } else {
            selectedPaths.add(files.get(position).getPath());
            selectedOriginalPaths.add(files.get(position).getOriginalPath());
        }
        selectionText.setText(getString(R.string.strSelectFiles) + " (" + selectedPaths.size() + "/" + files.size() + ")");
        if (selectedPaths.size() == files.size()) {
            selectAllImage.setImageResource(R.drawable.ic_check);
        } else {
            selectAllImage.setImageResource(R.drawable.ic_uncheck);
        }

        // Redraws the rows so that getView picks up the changed highlight.
        adapter.notifyDataSetChanged();
    }

    /**
     * With an empty selection it only shows a toast. Otherwise the task reads both selection lists
     * from its background thread.
     */
    private void moveSelectedFiles() {
        if (selectedPaths.size() == 0) {
            Toast.makeText(this, getString(R.string.strNoFilesSelected), Toast.LENGTH_SHORT).show();
        } else {
            MoveFilesTask moveFilesTask = new MoveFilesTask();
            moveFilesTask.execute();
        }
    }

    private void shareSelectedFiles() {
        // Shares the hidden files themselves, by their current hidden paths.
        AppUtils.sharePaths(this, selectedPaths);
    }

    /**
     * Deletion starts only from the positive button, and the negative button just closes the
     * dialog.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strDelete));
        builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles));
        builder.setPositiveButton(getString(R.string.strDelete), (dialog, which) -> {
            DeleteFilesTask deleteFilesTask = new DeleteFilesTask();
            deleteFilesTask.execute();
        });

        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {

        });

        builder.show();
    }

    /**
     * Moves each selected hidden file back to its original path. onPreExecute sums the sizes and
     * shows the dialog; doInBackground moves the files and publishes (file number, total bytes,
     * bytes done) as strings; onPostExecute syncs, clears the selection and reloads the list.
     */
    private class MoveFilesTask extends AsyncTask<String, String, Boolean> {

        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText, subText, countText;
        /**
         * totalSize is summed on the UI thread before the background work starts.
         * totalTransferredSize grows as bytes are moved, and lastUpdate limits how often copy
         * progress is published.
         */
        long totalSize = 0;
        long totalTransferredSize = 0;
        long lastUpdate = 0;

        @Override
        protected Boolean doInBackground(String... strings) {
            // Index i of selectedPaths and selectedOriginalPaths is one pair: the hidden path and the
            // original path it goes back to. Both lists must be kept the same length and order.
            for (int i = 0; i < selectedPaths.size(); i++) {
                String pathFrom = selectedPaths.get(i);
                String pathTo = selectedOriginalPaths.get(i);
                // Creates any missing directories above the original path so that the rename or
                // copy has a place to write.
                File parent = new File(pathTo).getParentFile();
                if (parent != null && !parent.exists()) {
                    Log.d("PARENT", String.valueOf(parent.mkdirs()));
                }

                String dstFileName = AppUtils.getFileName(pathTo);
                // Only storage types 0 and 1 are handled. Any other value sets neither flag, so
                // that pair is skipped and the file stays hidden.
                int storageType = AppUtils.getStorageType(Activity_File_Hidden.this, pathTo);
                boolean isSdCard = storageType == 1;
                boolean isInternal = storageType == 0;

                // On internal storage the file's size is counted and published before the rename.
                // The media scan and the database row removal happen only if the rename succeeds.
                if (isInternal) {
                    totalTransferredSize += new File(pathFrom).length();
                    publishProgress(String.valueOf((i + 1)), String.valueOf(totalSize), String.valueOf(totalTransferredSize));
                    if (new File(pathFrom).renameTo(new File(pathTo))) {
                        AppUtils.scanMediaFile(Activity_File_Hidden.this, pathTo);
                        database.deleteHiddenFile(pathFrom);
                    }
                } else if (isSdCard) {
                    // On the SD card a plain rename is tried first. If it fails, the file is
                    // copied to the target and the source is deleted.
                    boolean rename = new File(pathFrom).renameTo(new File(pathTo));
                    if (rename) {
                        totalTransferredSize += new File(pathTo).length();
                        publishProgress(String.valueOf((i + 1)), String.valueOf(totalSize), String.valueOf(totalTransferredSize));
                    } else {
                        // copied is true once the copy finished. The source is deleted
                        // only when it is true.
                        boolean copied;
                        // With no stored tree URI the preference returns its default, and the copy
                        // writes to the target path directly; otherwise it goes through the
                        // document tree.
                        String extUri = AppUtils.getStringPref(Activity_File_Hidden.this, "pref_ext_uri_tree", "");
                        if (extUri.equals("")) {
                            try (InputStream is = new FileInputStream(pathFrom);
                                 OutputStream os = new FileOutputStream(pathTo)) {
                                // Copies in 8192-byte chunks, counting each chunk's bytes.
                                // Progress is published only when more than 500 ms have passed
                                // since the last publish, so a chunk finished 200 ms after one
                                // does not update the dialog.
                                byte[] buffer = new byte[8192];
                                int length;
                                while ((length = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, length);
                                    totalTransferredSize += length;
                                    long time = System.currentTimeMillis();
                                    long timeDiff = time - lastUpdate;

                                    if (timeDiff > 500) {
                                        lastUpdate = time;
                                        publishProgress(String.valueOf((i + 1)), String.valueOf(totalSize), String.valueOf(totalTransferredSize));
                                    }
                                }
                                is.close();
                                os.close();
                                copied = true;
                            } catch (IOException e) {
                                copied = false;
                                e.printStackTrace();
                            }
                        } else {
                            // The target folder is pathTo cut at its last slash, for example
                            // "/a/b/c.jpg" becomes "/a/b". A document named after the file is
                            // created in that folder.
                            androidx.documentfile.provider.DocumentFile file = AppUtils.getDocumentFile(pathTo.substring(0, pathTo.lastIndexOf("/")), Activity_File_Hidden.this).createFile("", dstFileName);
                            if (file != null) {
                                try (InputStream inputStream = new FileInputStream(pathFrom);
                                     OutputStream outputStream = getContentResolver().openOutputStream(file.getUri())) {
                                    // If the content resolver gives no output stream, the copy
                                    // counts as failed and the source is kept.
                                    if (outputStream != null) {
                                        byte[] buffer = new byte[8192];
                                        int length;
                                        while ((length = inputStream.read(buffer)) > 0) {
                                            outputStream.write(buffer, 0, length);
                                            totalTransferredSize += length;

                                            long time = System.currentTimeMillis();
                                            long timeDiff = time - lastUpdate;

                                            if (timeDiff > 500) {
                                                lastUpdate = time;
                                                publishProgress(String.valueOf((i + 1)), String.valueOf(totalSize), String.valueOf(totalTransferredSize));
                                            }
                                        }
                                        inputStream.close();
                                        outputStream.close();
                                        copied = true;
                                    } else {
                                        copied = false;
                                    }
                                } catch (IOException e) {
                                    copied = false;
                                    e.printStackTrace();
                                }
                            } else {
                                copied = false;
                            }
                        }

                        // The source is deleted only after a complete copy. rename then holds the
                        // result of the delete, so the scan and database update run only once the
                        // hidden copy is gone.
                        if (copied) {
                            rename = new File(pathFrom).delete();
                        }
                    }

                    // Makes the restored file visible to the media scanner and removes its
                    // hidden-file record.
                    if (rename) {
                        AppUtils.scanMediaFile(Activity_File_Hidden.this, pathTo);
                        database.deleteHiddenFile(pathFrom);
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread once every pair has been processed.
            AppUtils.startSync(Activity_File_Hidden.this, false);

            // New, empty lists replace the old ones; getView and the counters read the fields, so
            // they see the cleared selection.
            selectedPaths = new ArrayList<>();
            selectedOriginalPaths = new ArrayList<>();
            loadFiles();
            adapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // After a bulk action this leaves selection mode through onBackPressed. After a
            // per-file dialog action the screen was never in selection mode, so it stays as it is.
            if (!singleItemAction) {
                onBackPressed();
            }
            singleItemAction = false;
        }

        /**
         * values are (file number, total bytes, bytes done). The percentage is done*100/total; for
         * example, 3 MB of 12 MB gives 25. A total of 0 throws in the division, which the catch
         * absorbs, leaving the dialog unchanged.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String fileNumber = values[0];
                String totalText = AppUtils.formatFileSize(Long.parseLong(values[1]));
                String transferredText = AppUtils.formatFileSize(Long.parseLong(values[2]));
                long percentage = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);
                donutProgress.setProgress((int) percentage);
                subText.setText(transferredText.concat("/").concat(totalText));
                // Shows the current file's number over the size of the selection, which is still
                // filled while the task runs.
                countText.setText(fileNumber.concat("/").concat(String.valueOf(selectedPaths.size())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a dialog that cannot be cancelled and sets its starting values before the
         * background work begins.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_File_Hidden.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            donutProgress = progressDialog.findViewById(R.id.donut_progress);
            titleText = progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.strDecrypting));
            subText = progressDialog.findViewById(R.id.textViewSubText);
            countText = progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // The total is the summed length of the hidden files, so the percentage is measured
            // against their combined size.
            totalSize = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalSize = totalSize + new File(selectedPaths.get(i)).length();
            }

            donutProgress.setMax(100);
            subText.setText("0".concat("/").concat(AppUtils.formatFileSize(totalSize)));
            countText.setText("1".concat("/").concat(String.valueOf(selectedPaths.size())));
            donutProgress.setProgress(0);

            progressDialog.show();
        }
    }

    /**
     * Deletes each selected hidden file. The database row is removed only for a file that was
     * actually deleted, and the returned flag holds the result of the last delete.
     */
    private class DeleteFilesTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                String path = selectedPaths.get(i);
                result = new File(path).delete();
                if (result) {
                    database.deleteHiddenFile(path);
                }
            }
            return result;
        }

        /**
         * Closes the progress dialog, clears the selection and reloads. Like the move task, it
         * leaves selection mode only after a bulk action.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            AppUtils.startSync(Activity_File_Hidden.this, false);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            selectedPaths = new ArrayList<>();
            selectedOriginalPaths = new ArrayList<>();
            loadFiles();
            if (!singleItemAction) {
                onBackPressed();
            }

            singleItemAction = false;
        }

        @Override
        protected void onPreExecute() {
            // A dialog that cannot be cancelled, kept up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(Activity_File_Hidden.this);
            progressDialog.setTitle(getString(R.string.strDeleting));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds the per-file dialog for one row. Unhide and delete place that file's pair into the
     * selection lists, set singleItemAction, and reuse the same tasks as the bulk actions. Each
     * handler reads files.get(position) when it is clicked.
     */
    private void showFileOptionsDialog(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_vault_files_single);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView dialogTextView = dialog.findViewById(R.id.textViewTitle);
        dialogTextView.setText(files.get(position).getName());
        dialogTextView.setBackgroundColor(accentColor);

        LinearLayout dialogHide = dialog.findViewById(R.id.layHide);
        LinearLayout dialogShare = dialog.findViewById(R.id.layShare);
        LinearLayout dialogDelete = dialog.findViewById(R.id.layDelete);
        LinearLayout dialogOpen = dialog.findViewById(R.id.layOpen);

        ((TextView) dialog.findViewById(R.id.textViewHide)).setText(getString(R.string.strUnhide));

        dialogHide.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.strAreYouSureYouWantToUnhide)
                    .concat(" ")
                    .concat(files.get(position).getName())
                    .concat("?"));
            builder.setPositiveButton(getString(R.string.strUnhide), (dialog1, which) -> {
                // Outside selection mode the selection lists are empty, so this pair is the only
                // one the move task handles.
                selectedPaths.add(files.get(position).getPath());
                selectedOriginalPaths.add(files.get(position).getOriginalPath());
                singleItemAction = true;
                moveSelectedFiles();
            });
            builder.setNegativeButton(getString(R.string.strNo), (dialog12, which) -> {

            });
            AlertDialog dialog2 = builder.create();
            dialog2.show();
            dialog.dismiss();
        });

        // Opens the hidden file through a FileProvider content URI and grants read access to the
        // viewer. If no app can handle the file, a toast reports an unknown file type.
        dialogOpen.setOnClickListener(v -> {

            try {
                Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider",
                        new File(files.get(position).getPath()));

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.strUnknownFileType), Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        });

        // Shares this single file as a File list, while the bulk share passes path strings.
        dialogShare.setOnClickListener(v -> {
            ArrayList<File> selectedFiles = new ArrayList<>();
            selectedFiles.add(new File(files.get(position).getPath()));
            AppUtils.shareFiles(this, selectedFiles);
            dialog.dismiss();
        });

        dialogDelete.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.strAreYouSureYouWantToDelete)
                    .concat(" ")
                    .concat(files.get(position).getName())
                    .concat("?"));
            builder.setPositiveButton(getString(R.string.strDelete), (dialog1, which) -> {
                // Same pattern as unhide: one pair is placed in the selection lists and the flag
                // keeps the task from calling onBackPressed.
                selectedPaths.add(files.get(position).getPath());
                selectedOriginalPaths.add(files.get(position).getOriginalPath());
                singleItemAction = true;
                DeleteFilesTask deleteFilesTask = new DeleteFilesTask();
                deleteFilesTask.execute();
            });
            builder.setNegativeButton(getString(R.string.strNo), (dialog12, which) -> {

            });
            AlertDialog dialog2 = builder.create();
            dialog2.show();
            dialog.dismiss();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Queries the database for this folder's rows of type "Files" and builds one item per row. The
     * display name comes from the hidden path, and the original path is kept for restoring. The
     * adapter is attached on the first call and notified after that; the empty-state view and the
     * menu are then updated to match.
     */
    private void loadFiles() {
        files = new ArrayList<>();
        Cursor cursor = database.getHiddenFiles(folderName, "Files");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String hiddenFileId = String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID")));
                String hiddenPath = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                String originalPath = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                int isSync = cursor.getInt(cursor.getColumnIndex("HiddenFilesIsSync"));
                // This is the cursor's total row count, so every item from one load carries the
                // same value.
                String rowCount = String.valueOf(cursor.getCount());
                String name = AppUtils.getFileName(hiddenPath);

                files.add(new HiddenFileItem(hiddenFileId, name, hiddenPath, rowCount, originalPath, isSync));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // The adapter is attached only once; later loads just notify it, since it reads the
        // replaced `files` field directly.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The empty-state view shows only when the query returned no rows.
        if (files.size() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.GONE);
        }

        // Rebuilds the menu so that the edit item's visibility follows the new list size.
        invalidateOptionsMenu();
    }
}
