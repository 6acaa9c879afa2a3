/*
 * Shows the folders that hold images on the device as a grid of square cells, each with its name,
 * image count and a thumbnail, and opens a folder's images when its cell is tapped. Each onResume
 * starts LoadFoldersTask, which reads image file paths off the UI thread. Its onPostExecute then
 * groups those paths into three parallel folder lists, sorts them by name, sizes the columns and
 * binds folderAdapter. The adapter reads the shared lists by position, so they are only replaced
 * on the UI thread before a refresh.
 */
package com.ixlevik.clockplus.plus.images;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class ImagesGalleryFoldersActivity extends BaseActivity {

    GridView gridView;
    /**
     * Pixel side of each square cell; the start value of 100 is replaced in onPostExecute before
     * the adapter is first attached.
     */
    int columnWidth = 100;
    /**
     * Read from the "pref_selected_app_number" preference in onCreate; applyTheme maps 0 to 24
     * onto a style.
     */
    int themeIndex;
    FloatingActionButton fab;

    // Array list for image paths
    ArrayList<String> imagePaths = new ArrayList<String>();

    /**
     * Parallel lists: index i in all three describes the same folder (display name, full directory
     * path, path of one image used as its thumbnail).
     */
    ArrayList<String> folderNames = new ArrayList<String>();
    ArrayList<String> folderPaths = new ArrayList<String>();
    ArrayList<String> folderThumbPaths = new ArrayList<String>();

    ProgressBar progressBar;

    /**
     * Taken from the launching intent and passed on unchanged to the images screen.
     */
    String folderName = "";

    private RelativeLayout adContainer;


    /*********************************************/
    // ** FOR APPLYING THEME TO ACTIVITY  *******/
    /********************************************/
    private void applyTheme() { //apply theme to activity

        // Values outside 0 to 24 match no branch and leave the theme as it was.
        if (themeIndex==0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex==1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex==2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex==3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex==4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex==5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex==6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex==7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex==8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex==9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex==10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex==11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex==12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex==13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex==14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex==15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex==16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex==17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex==18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex==19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex==20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex==21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex==22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex==23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex==24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }


    /**
     * Builds the three folder lists from imagePaths, keeping each directory once, in the order it
     * is first met; the first image met in a folder becomes its thumbnail.
     */
    public void groupImagesByFolder() {
        folderNames = new ArrayList<String>();
        folderPaths = new ArrayList<String>();
        folderThumbPaths = new ArrayList<String>();

        for (int i = 0; i < imagePaths.size(); i++) {
            String mainPath = imagePaths.get(i);
            String thumbPath = imagePaths.get(i);
            // For "/sdcard/DCIM/Camera/a.jpg" this leaves "/sdcard/DCIM/Camera", and the next line
            // takes "Camera" as the name; a path with no "/" makes substring throw.
            mainPath = mainPath.substring(0, mainPath.lastIndexOf("/"));
            String name = mainPath.substring(mainPath.lastIndexOf("/") + 1, mainPath.length());
            if (folderPaths.size() == 0) {
                folderNames.add(name);
                folderPaths.add(mainPath);
                folderThumbPaths.add(thumbPath);
            } else {

                boolean available = false;

                // Linear search of the known paths, so grouping takes time proportional to images
                // times folders.
                for (int j = 0; j < folderPaths.size(); j++) {
                    if (folderPaths.get(j).equals(mainPath)) {
                        available = true;
                    }
                }
                if (!available) {
                    folderNames.add(name);
                    folderPaths.add(mainPath);
                    folderThumbPaths.add(thumbPath);
                }
            }
        }
    }

    /**
     * Reorders the three parallel lists together by folder name, working on the old lists and
     * emptying them as it goes.
     */
    private void sortFoldersByName() {
        ArrayList<String> newFolderNames = new ArrayList<String>(folderNames);
        ArrayList<String> newFolderPaths = new ArrayList<String>();
        ArrayList<String> newFolderThumbPaths = new ArrayList<String>();

        // Natural String order, which is case-sensitive: "Zoo" sorts before "apple".
        Collections.sort(newFolderNames);
        for (int i=0;i<newFolderNames.size();i++) {
            // Removing each match after use makes repeated names pick distinct rows; with names
            // [b, a] and paths [/x/b, /y/a], "a" finds index 1 and takes /y/a, then "b" finds
            // index 0 and takes /x/b.
            int k = folderNames.indexOf(newFolderNames.get(i)); //find index
            newFolderPaths.add(folderPaths.get(k));
            newFolderThumbPaths.add(folderThumbPaths.get(k));
            folderNames.remove(k);
            folderPaths.remove(k);
            folderThumbPaths.remove(k);
        }

        folderNames = new ArrayList<String>(newFolderNames);
        folderPaths = new ArrayList<String>(newFolderPaths);
        folderThumbPaths = new ArrayList<String>(newFolderThumbPaths);
    }

    /**
     * Rescans every image path on each call, comparing its parent directory with folderPath
     * exactly.
     */
    public String countImagesInFolder(String folderPath) {
        int count = 0;
        for (int j = 0; j < imagePaths.size(); j++) {
            String mainPath = imagePaths.get(j);
            mainPath = mainPath.substring(0, mainPath.lastIndexOf("/"));
            if (mainPath.equals(folderPath)) count++;
        }

        // Returned as text because it goes straight into a TextView.
        return count + "";
    }

    private boolean isTablet(Context ctx) {

        // Only the screen-size bits of screenLayout are compared, so the large and xlarge size
        // classes both count as tablet.
        boolean xlarge = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (xlarge || large);
    }

    /**
     * Grid adapter over the parallel folder lists; rows are tracked by position through the view
     * tag, not by item objects or ids.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folderPaths.size();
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

            // Recycled views are reused; only a null convertView is inflated.
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plus_fragment_images_folder_list_items, parent, false);
            }

            // Any exception while binding is swallowed, and the cell is still returned as far as
            // it was filled.
            try {
                // Width and height both set to columnWidth to keep cells square.
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                params.width = columnWidth;
                params.height = columnWidth;
                convertView.setLayoutParams(params);

                // The click listener reads the position back from this tag, so a recycled view
                // opens the folder it currently shows.
                convertView.setTag(position);

                TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
                TextView textViewFolderItemCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);
                // The icon is always set, and the storage check below decides whether it is
                // visible.
                imageViewMenu.setImageResource(R.drawable.ic_sd_card);

                textViewFolderName.setText(folderNames.get(position));
                textViewFolderItemCount.setText(countImagesInFolder(folderPaths.get(position)));

                String imagePath = folderThumbPaths.get(position);
                // Picasso loads the thumbnail file, decoding it to 256 by 256 and cropping the
                // centre to fill that square.
                RequestCreator request = Picasso.get().load(new File(imagePath));
                request.resize(256, 256);
                request.centerCrop();
                request.into(imageView);


                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(ImagesGalleryFoldersActivity.this, ImagesGalleryImagesActivity.class);
                        intent.putExtra("FOLDER_PATH", folderPaths.get((int) v.getTag()));
                        // The name this screen was started with is forwarded, not the tapped
                        // folder's name; the folder itself goes in FOLDER_PATH.
                        intent.putExtra("FOLDER_NAME", folderName);
                        startActivity(intent);
                    }
                });

                // The stored external storage path ends in an app-specific file path; stripping
                // that suffix leaves the storage root.
                SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
                String tempStorage = sp.getString("pref_ext_storage_path","");
                String tempStorageReplacement = "Android/data/" + ImagesGalleryFoldersActivity.this.getPackageName() + "/files/.clockplus_DoNotDelete/.file";
                // For example,
                // "/storage/sdcard1/Android/data/<package>/files/.clockplus_DoNotDelete/.file"
                // becomes "/storage/sdcard1/".
                tempStorage = tempStorage.replace(tempStorageReplacement,"");

                // An empty preference, or one that is only the suffix, means default storage, so
                // no folder gets the icon.
                if(!tempStorage.equals("")) { //if selected temp ext storage

                    // A plain prefix test: folders whose path starts with the root get the SD card
                    // icon.
                    if(folderPaths.get(position).startsWith(tempStorage)) { //folder to show
                        imageViewMenu.setVisibility(View.VISIBLE);
                    } else { //folder not to show
                        imageViewMenu.setVisibility(View.GONE);
                    }

                } else { //default storage
                    imageViewMenu.setVisibility(View.GONE);
                }

            } catch (Exception e) {
            }
            return convertView;
        }

    };

    /**
     * Only delegates to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex = sp.getInt("pref_selected_app_number",0);

        // setTheme must run before setContentView so the layout inflates with the chosen style.
        applyTheme();

        AppUtils.setupActivity(this);
        setContentView(R.layout.plus_fragment_images);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.strAddImages));

        // Without extras folderName stays "", the empty start value.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            folderName = bundle.getString("FOLDER_NAME");
        }

        gridView = (GridView) findViewById(R.id.gridView1);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button from the shared layout is not used on this screen.
        fab.hide();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        new DatabaseHelper(this);

        /*********************************************************/
        // IF PRO APP VERSION PURCHASED THEN DON'T SHOW ADS *****/
        /*******************************************************/
        boolean isProAppPurchased = AppUtils.getBooleanPref(this,"pref_pro_app_purchased", false);
        // The banner is set up only while the "pref_pro_app_purchased" flag is false.
        if(!isProAppPurchased) { //if not purchased then only set show ads

            adContainer = (RelativeLayout) findViewById(R.id.mAdViewUnity);

            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);

            BannerListener bannerListener = new BannerListener();
            // A 320 by 50 banner for the "Banner_Android" placement.
            BannerView bottomBanner = new BannerView(this, "Banner_Android", new UnityBannerSize(320,
                    50));
            bottomBanner.setListener(bannerListener);
            bottomBanner.load();

            // The view is added at once; BannerListener shows or hides the container when loading
            // ends.
            adContainer.addView(bottomBanner);
        }
    }

    /**
     * Ties the container's visibility to the banner's load result; clicks and leaving the app are
     * ignored.
     */
    private class BannerListener implements BannerView.IListener {
        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            adContainer.setVisibility(View.VISIBLE);
            Log.d("Unity Ads","Banner loaded");
        }

        @Override
        public void onBannerClick(BannerView bannerAdView) { }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads","Banner load failed Error: "+errorInfo);
            adContainer.setVisibility(View.GONE);

        }

        @Override
        public void onBannerLeftApplication(BannerView bannerAdView) { }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up images added or removed while another screen was in
        // front.
        new LoadFoldersTask().execute();
    }


    /**
     * Reads image paths in doInBackground and rebuilds the folder lists and grid in onPostExecute.
     */
    class LoadFoldersTask extends AsyncTask<String, String, String> {

        ContentResolver resolver;
        // Filled in the background and handed to the grid's lists on the UI thread.
        ArrayList<String> paths = new ArrayList<String>();

        /**
         * Before starting background thread
         * Show the progress bar
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Until onPostExecute replaces it, any cell the adapter binds counts against this
            // empty list and shows 0.
            imagePaths = new ArrayList<String>();
        }

        /**
         * Loads all image paths from the media store; onPostExecute groups them by folder
         */
        protected String doInBackground(String... args) {

            ContentResolver contentResolver = resolver = getContentResolver();
            // Asks for every image in external storage with no filter or sort order, so the
            // provider's order decides which image becomes each folder's thumbnail.
            Cursor imagecursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE}, null,
                    null, null);
            // A null or empty cursor leaves paths empty, which gives an empty grid.
            if (imagecursor != null && imagecursor.moveToFirst()) {
                do {
                    // Only the DATA column, the file path, is used of the columns requested.
                    int dataColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String imagePath = imagecursor.getString(dataColumn);
                    paths.add(imagePath);
                } while (imagecursor.moveToNext());
            }


            // Only the collected paths are needed after this point.
            if (imagecursor != null) {
                imagecursor.close();
            }

            return null;
        }

        /**
         * After completing background task hide the progress bar
         * *
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute("");

            // The grid reads these lists, so they are rebuilt here on the UI thread.
            imagePaths = paths;
            // Grouping must run before sorting, because the sort reorders the lists grouping
            // creates.
            groupImagesByFolder();

            sortFoldersByName();

            // Tablets get 4 columns, other screens 2.
            int numberOfColumns = (isTablet(ImagesGalleryFoldersActivity.this)) ? 4 : 2;

            // Splits the screen width left after the 10dp gaps between and around the columns; at
            // 1080px wide with 10dp as 30px and 2 columns, (1080 - 3*30) / 2 = 495.
            columnWidth = ((ApplicationOwnGallery.displaySize.x - ((numberOfColumns + 1) * ApplicationOwnGallery.dpToPx(10f))) / numberOfColumns);

            gridView.setColumnWidth(columnWidth);

            // The adapter is attached on the first load only; later loads just tell it the lists
            // changed.
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(folderAdapter);
            } else folderAdapter.notifyDataSetChanged();

            // Hidden only after the grid has its new data.
            progressBar.setVisibility(View.GONE);
        }

    }
}
