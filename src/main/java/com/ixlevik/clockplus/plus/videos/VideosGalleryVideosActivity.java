/*
 * Shows the videos of one folder in a grid and lets the user select some of them to hide, delete
 * or share. On each resume, LoadVideosTask queries MediaStore for every video path into
 * allVideoPaths. refreshVideoList then keeps those whose parent directory is folderPath in
 * folderVideoPaths, which the grid adapter reads by position. The tap handlers, the adapter and
 * the hide and delete tasks all share selectedPaths, and selection mode is entered by a long press
 * or the edit menu and left through onBackPressed. On external storage, deleting the originals
 * needs a document-tree grant: showWriteAccessDialog asks for it, and onActivityResult stores it
 * and then deletes the selected originals.
 */
package com.ixlevik.clockplus.plus.videos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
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

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Serves as the click listener for the hide, delete and share bars and as the grid's long-click
 * listener. The hide and delete tasks read selectedPaths on worker threads, and the hide task also
 * removes entries from allVideoPaths there.
 */
public class VideosGalleryVideosActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener
{
    /////////// Variables and objects ///////////


    //Layouts
    LinearLayout topLayout;
    /**
     * Holds the hide, delete and share buttons. It is visible only while selection mode is on.
     */
    LinearLayout bottomMenuLayout;

    LinearLayout hideLayout;
    LinearLayout deleteLayout;
    LinearLayout shareLayout;

    //TextViews
    TextView selectCountText;

    /**
     * Shows the check icon only when every video in the folder is selected. Tapping it selects all
     * of them or clears the selection.
     */
    ImageView selectAllImage;

    ImageView hideImage;
    ImageView deleteImage;
    ImageView shareImage;

    //Variables
    String folderPath = "";
    /**
     * Comes from the FOLDER_NAME extra. It is passed to the single-video viewer and stored with
     * each hidden-file record.
     */
    String folderName = "";

    private RelativeLayout adContainer;


    /**
     * allVideoPaths holds every video path MediaStore returned and is replaced on each load.
     * folderVideoPaths is the subset in this folder, in grid position order.
     */
    ArrayList<String> allVideoPaths = new ArrayList<>();
    ArrayList<String> folderVideoPaths = new ArrayList<>();

    /**
     * Holds absolute paths matched with equals against folderVideoPaths entries. A tap adds a path
     * or removes it, so it holds no duplicates from taps.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();

    /**
     * Set once in onCreate. A value of 1 makes the hide task copy files and delete the originals
     * through the document tree, where 0 renames them.
     */
    int storageMode=0;//0-internal 1-external

    /**
     * When true, a tap toggles an item's selection. When false, a tap opens the single-video
     * viewer.
     */
    boolean selectionMode=false;

    /**
     * Pixel width and height of each grid cell. refreshVideoList computes it before the adapter
     * reads it in getView.
     */
    int thumbnailSize=100;

    /**
     * First item of menu_edit. It stays null until onCreateOptionsMenu runs, so every use checks
     * for null.
     */
    MenuItem editMenuItem;

    //Objects
    GridView gridView;
    SharedPreferences prefs;
    /**
     * Stores the original and new path of each hidden video along with its folder name and
     * category.
     */
    DatabaseHelper recordStore;

    /**
     * Makes initUnityAds run at most once per activity instance. interstitialShowing is set when
     * an interstitial is shown, and nothing in this class sets it back to false.
     */
    private boolean adsInitRequested = false;
    private boolean interstitialShowing = false;
    /**
     * Index into the 25 styles chosen by applyTheme. It is read from preferences in onCreate.
     */
    int themeIndex;



    /////////// Overridden methods ///////////
    @Override
    protected void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        // The theme index is read and applied before setContentView, because setTheme only affects
        // views inflated after it.
        prefs=getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex=prefs.getInt("pref_selected_app_number",0);
        applyTheme();

        AppUtils.setupActivity(this);
        setContentView(R.layout.plus_activity_images_gallery_images);
        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without extras, folderPath stays empty and no title is set.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null)
        {

            folderName=bundle.getString("FOLDER_NAME");
            folderPath=bundle.getString("FOLDER_PATH");
            // The title is the last path segment. For example, "/storage/emulated/0/Movies" gives
            // "Movies".
            String title=folderPath.substring(folderPath.lastIndexOf("/")+1,folderPath.length());
            setTitle(title);
        }

        //Initializing objects


        recordStore=new DatabaseHelper(this);

        // Returns 0 for internal storage and 1 for external storage, per the field's note.
        // DeleteVideosTask computes the same value again when it starts.
        storageMode=AppUtils.getStorageType(this,folderPath);

        gridView=(GridView)findViewById(R.id.gridView1);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In selection mode a tap toggles the tapped path in selectedPaths, then refreshes
                // the counter, the select-all icon and the check overlays.
                if(selectionMode)
                {
                    if(selectedPaths.contains(folderVideoPaths.get(position)))
                    {
                        selectedPaths.remove(folderVideoPaths.get(position));
                    }
                    else
                    {
                        selectedPaths.add(folderVideoPaths.get(position));
                    }
                    // With 2 of 5 videos selected, the counter reads the select-videos label
                    // followed by "(2/5)".
                    selectCountText.setText(getString(R.string.strSelectVideos)+"("+selectedPaths.size()+"/"+folderVideoPaths.size()+")");

                    if(selectedPaths.size()==folderVideoPaths.size())
                        selectAllImage.setImageResource(R.drawable.ic_check);
                    else selectAllImage.setImageResource(R.drawable.ic_uncheck);

                    // Forces getView to run again so the check overlay follows the new selection.
                    gridAdapter.notifyDataSetChanged();
                }
                else
                {
                    // Passes the whole folder list and the tapped position so the viewer can start
                    // at that video.
                    Intent intent=new Intent(VideosGalleryVideosActivity.this, VideosGalleryVideosSingleActivity.class);
                    intent.putStringArrayListExtra("LIST", folderVideoPaths);
                    intent.putExtra("POSITION",position);
                    intent.putExtra("FOLDER_NAME",folderName);
                    startActivity(intent	);
                }
            }
        });
        // Removed when selection mode starts and restored by onBackPressed.
        gridView.setOnItemLongClickListener(this);


        //Getting the layouts


        topLayout=(LinearLayout)findViewById(R.id.layTop);
        // Both selection bars stay hidden until selection mode is entered.
        topLayout.setVisibility(View.GONE);

        bottomMenuLayout=(LinearLayout)findViewById(R.id.layBottomMenu);
        //Setting the background color
        int color=prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenuLayout.setBackgroundColor(color);
        bottomMenuLayout.setVisibility(View.GONE);

        hideLayout=(LinearLayout)findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);

        deleteLayout=(LinearLayout)findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout=(LinearLayout)findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);


        //Initializing TextViews
        selectCountText=(TextView)findViewById(R.id.textViewSelectImages);
        selectAllImage=(ImageView)findViewById(R.id.imageViewSelectAll);
        selectAllImage.setImageResource(R.drawable.ic_uncheck);
        hideImage=(ImageView)findViewById(R.id.imageViewHide);
        deleteImage=(ImageView)findViewById(R.id.imageViewDelete);
        shareImage=(ImageView)findViewById(R.id.imageViewShare);


        // The icons are tinted white to show against the colored bar.
        hideImage.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteImage.setColorFilter(Color.parseColor("#FFFFFF"));
        shareImage.setColorFilter(Color.parseColor("#FFFFFF"));
        //Setting onclick listeners

        selectAllImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(selectedPaths.size()==folderVideoPaths.size())
                {
                    // A new list is assigned rather than cleared, so the icon and counter then
                    // reflect an empty selection.
                    selectedPaths=new ArrayList<>();
                    selectAllImage.setImageResource(R.drawable.ic_uncheck);
                }
                else
                {
                    if(selectedPaths.size()>=0)
                    {
                        // Selects a copy of the folder list, so the delete task's removeAll on
                        // selectedPaths leaves folderVideoPaths untouched.
                        selectedPaths=new ArrayList<>(folderVideoPaths);
                        selectAllImage.setImageResource(R.drawable.ic_check);
                    }
                }
                selectCountText.setText(getString(R.string.strSelectVideos)+"("+selectedPaths.size()+"/"+folderVideoPaths.size()+")");
                gridAdapter.notifyDataSetChanged();
            }

        });


        // Ads are set up only when the pro purchase flag is false. A 320x50 banner goes into
        // adContainer, and BannerListener shows or hides that container.
        if (!AppUtils.getBooleanPref(this,"pref_pro_app_purchased", false)) {

            adContainer = (RelativeLayout) findViewById(R.id.mAdViewUnity);

            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);

            BannerView bottomBanner = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            BannerListener bannerListener = new BannerListener();
            bottomBanner.setListener(bannerListener);
            bottomBanner.load();
            adContainer.addView(bottomBanner);

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // The edit action is the first item in menu_edit.
        editMenuItem=menu.getItem(0);
        return true;
    }

    /**
     * Returning true consumes the long press, so the normal item-click handler does not also fire
     * for the same touch.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {

        if(selectionMode)
        {
            selectionMode=false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        }
        else
        {

            // The pressed video becomes the first selection when selection mode starts.
            selectedPaths.add(folderVideoPaths.get(position));
            gridAdapter.notifyDataSetChanged();

            selectionMode=true;
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            // Detaches the long-click listener so another long press does not toggle selection
            // mode again. onBackPressed reattaches it.
            gridView.setOnItemLongClickListener(null);
            if(getSupportActionBar()!=null)
            {
                // Swaps the up arrow for a close icon. The home button still routes to
                // onBackPressed, which leaves selection mode.
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }
            if(editMenuItem!=null)
            {
                editMenuItem.setVisible(false);
            }
            selectCountText.setText(getString(R.string.strSelectVideos)+"("+selectedPaths.size()+"/"+folderVideoPaths.size()+")");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: {
                // Going through onBackPressed makes the home button exit selection mode first
                // instead of closing the screen.
                onBackPressed();
                return true;
            }
            case R.id.action_edit: {
                // Enters selection mode without selecting anything, unlike a long press, which
                // selects the pressed item.
                if (!selectionMode) {
                    selectionMode = true;
                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    gridView.setOnItemLongClickListener(null);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    }
                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }
                    selectCountText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
                    selectAllImage.setImageResource(R.drawable.ic_uncheck);
                }
                return true;
            }
        default:
            {
            return super.onOptionsItemSelected(item);
            }

        }
    }

    /**
     * In selection mode, back clears the selection and restores the normal bars, listener, icon
     * and edit item. Otherwise it closes the activity.
     */
    @Override
    public void onBackPressed()
    {
        if(selectionMode)
        {
            selectedPaths.clear();
            gridAdapter.notifyDataSetChanged();
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            // Restores the long-click listener that was removed when selection mode began.
            gridView.setOnItemLongClickListener(VideosGalleryVideosActivity.this);
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
            if (editMenuItem != null)
            {
                editMenuItem.setVisible(true);
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is reloaded on every resume, so changes made in the single-video viewer or by
        // the folder picker show up here.
        new LoadVideosTask().execute();
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.layHide:
                // Hiding starts the interstitial ad setup once, and only when a network is
                // available and the app is not purchased. The hide itself runs in every case.
                if (AppUtils.isNetworkAvailable(this)) {
                    boolean isAppPurchased = AppUtils.getBooleanPref(this,"pref_pro_app_purchased", false);
                    if (!isAppPurchased && !adsInitRequested) {
                        adsInitRequested = true;
                        initUnityAds();
                    }
                }
                hideSelectedVideos();
                break;
            case R.id.layDelete:
                showDeleteConfirmDialog();
                break;
            case R.id.layShare:
                shareSelectedVideos();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 42 is the folder-tree picker launched from showWriteAccessDialog.
        if (resultCode == Activity.RESULT_OK && requestCode == 42)
        {
            // Get Uri from Storage Access Framework.
            Uri treeUri = data.getData();
            // Persist URI in shared preference so that you can use it later.
            int takeFlags = data.getFlags();
            // Keeps only the read and write grant bits from the returned flags, then makes the
            // permission on the tree persist past this session.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }
            // The chosen tree is accepted only if it has a direct child named "Android". If so,
            // its URI is saved and the selected originals are deleted through it.
            if (DocumentFile.fromTreeUri(this, treeUri).findFile("Android") != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                e.putString("pref_ext_uri_tree", treeUri.toString());
                e.apply();
                deleteSelectedViaDocumentTree();
            }
            else
            {
                Toast.makeText(this, getString(R.string.strInvalidDirectoryChosen), Toast.LENGTH_LONG).show();
            }
        }
    }


    /////////// User defined methods ///////////


    //A method for refreshing the video list
    private void refreshVideoList()
    {
        //Getting the videos in the folder
        folderVideoPaths=new ArrayList<>();
        // Keeps only paths whose parent directory equals folderPath exactly. For example,
        // "/a/b/c.mp4" has parent "/a/b", so videos in subfolders of folderPath are left out.
        for(int i=0;i<allVideoPaths.size();i++)
        {
            String string=allVideoPaths.get(i);
            string=string.substring(0, string.lastIndexOf("/"));
            if(string.equals(folderPath))folderVideoPaths.add(allVideoPaths.get(i));
        }

        // Phones get 3 columns and large or xlarge screens get 5.
        int columns = 3;
        if (isTabletLayout(this)) {
            columns = 5;
        }

        // Column width is the screen width minus one dp of spacing on each side of every column,
        // split evenly. If the screen is 1080 px, dpToPx(1f) is 3 and there are 3 columns, the width
        // is (1080 - 4*3) / 3 = 356.
        int thumbWidth = ((ApplicationOwnGallery.displaySize.x - (columns + 1) * ApplicationOwnGallery.dpToPx(1f)) / columns);
        // Stored for getView, which sizes every cell as a square of this width.
        thumbnailSize = thumbWidth;

        gridView.setColumnWidth(thumbWidth);
        // The adapter is attached on the first refresh. Later refreshes only notify it, which
        // keeps the grid's scroll position.
        if (gridView.getAdapter()==null)
        {
            gridView.setAdapter(gridAdapter);
        }
        else
        {
            gridAdapter.notifyDataSetChanged();
        }
    }

    //The main adapter that fills the grid view
    private BaseAdapter gridAdapter=new BaseAdapter()
    {

        @Override
        public int getCount() {
            return folderVideoPaths.size();
        }

        @Override
        public Object getItem(int arg0) {
            // This class reads folderVideoPaths by position directly, so the adapter supplies no
            // item object and no stable id.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Reuses a recycled cell when the grid offers one, so it inflates only when there is
            // none.
            if (convertView == null)
            {
                LayoutInflater gridInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = gridInflater.inflate(R.layout.plus_activity_images_hidden_list_items, parent, false);
            }

            try
            {
                // Layout params come from inflating with the parent, and are overwritten here to
                // make each cell a thumbnailSize square.
                ViewGroup.LayoutParams params=convertView.getLayoutParams();
                params.width=thumbnailSize;
                params.height=thumbnailSize;
                convertView.setLayoutParams(params);

                ImageView selectImage=(ImageView)convertView.findViewById(R.id.imageView2);
                ImageView checkImage=(ImageView)convertView.findViewById(R.id.checkBox1);
                ImageView playImage = (ImageView) convertView.findViewById(R.id.imageViewPlay);

                // Every cell in this grid is a video, so the play overlay is always shown.
                playImage.setVisibility(View.VISIBLE);

                // The highlight and check mark appear only for paths in selectedPaths.
                if(selectedPaths.contains(folderVideoPaths.get(position)))
                {
                    selectImage.setVisibility(View.VISIBLE);
                    checkImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    selectImage.setVisibility(View.GONE);
                    checkImage.setVisibility(View.GONE);
                }



                ImageView thumbnailImage = (ImageView) convertView.findViewById(R.id.imageView1);

                try
                {
                    String filePath = folderVideoPaths.get(position);
                    // Glide loads a frame from the video file, center-cropped to the cell. The
                    // placeholder drawable is shown if loading fails.
                    Glide.with(convertView.getContext()).load(new File(filePath)).centerCrop().error(R.drawable.ic_video_placeholder).into(thumbnailImage);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }


            }
            catch(Exception ignored) {}
            return convertView;
        }
    };


    //A task that loads the videos in the background
    private class LoadVideosTask extends AsyncTask<String,String,String>
    {

        /**
         * A non-cancelable spinner covers the screen while MediaStore is queried.
         */
        ProgressDialog progressDialog;

        ContentResolver contentResolver;
        @Override
        protected void onPreExecute()
        {
            progressDialog=new ProgressDialog(VideosGalleryVideosActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param)
        {

            // A fresh list is assigned on the worker thread. The grid reads folderVideoPaths,
            // which is rebuilt only in onPostExecute on the main thread.
            allVideoPaths=new ArrayList<>();

            contentResolver = getContentResolver();

            try
            {
                final String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.SIZE};
                // Queries every external video without a filter. Folder filtering happens later in
                // refreshVideoList.
                Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
                if (videoCursor != null && videoCursor.moveToFirst())
                {
                    do
                    {
                        // The DATA column holds the file's absolute path. This path is the key
                        // used everywhere in this class.
                        String path=videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        allVideoPaths.add(path);
                    }
                    while (videoCursor.moveToNext());
                }
                if (videoCursor != null)
                {
                    // The cursor is closed only when the loop finishes. An exception inside the
                    // loop skips the close and leaves allVideoPaths partly filled.
                    videoCursor.close();
                }
            }
            catch (Exception e) { }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {

            try
            {
                // Rebuilds the folder list and the grid on the main thread before the spinner is
                // dismissed.
                refreshVideoList();

                if(progressDialog!=null)
                {
                    if(progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }

                // Closes the screen when the folder has no videos left, for example after all of
                // them were hidden or deleted.
                if(folderVideoPaths.size()==0)
                    finish();
            }
            catch (Exception ignored) {}
        }
    }

    //A task to hide the selected videos
    private class HideVideosTask extends AsyncTask<String,String,Boolean>
    {

        /**
         * A custom progress dialog with a donut gauge, a byte counter and a file counter.
         */
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText,subText,numberText;
        /**
         * Byte totals drive the percentage shown. lastTimeMillis limits progress updates during a
         * copy.
         */
        long totalFilesSize,copiedFilesSize,lastTimeMillis;

        /**
         * Tree node for folderPath. It is set only on external storage when a tree URI was saved
         * and the API level is above KitKat.
         */
        DocumentFile documentFile=null;

        public HideVideosTask()
        {
            super();
            totalFilesSize=0;
            copiedFilesSize=0;
            lastTimeMillis=0;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new Dialog(VideosGalleryVideosActivity.this);

            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            numberText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            totalFilesSize = 0;
            // Sums the sizes of the selected files up front. A file that no longer exists adds 0.
            for (int i = 0; i < selectedPaths.size(); i++)
            {
                File tempFile = new File(selectedPaths.get(i));
                totalFilesSize += tempFile.length();
            }

            donutProgress.setMax(100);
            subText.setText("0 KB/" + AppUtils.formatFileSize(totalFilesSize));
            // The counter starts at "1/n", where n is the number of selected videos.
            numberText.setText("1/" + selectedPaths.size());
            donutProgress.setProgress(0);
            progressDialog.show();

            if (storageMode == 1)
            {
                if (!prefs.getString("pref_ext_uri_tree", "").equals(""))
                {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    {
                        documentFile = AppUtils.getDocumentFile(folderPath, VideosGalleryVideosActivity.this);
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {

            try
            {
                for (int i=0;i<selectedPaths.size();i++)
                {

                    String videoPath=selectedPaths.get(i);

                    // AppUtils.getNewFileName supplies the name the hidden copy gets at its
                    // destination.
                    String videoName=AppUtils.getNewFileName(videoPath);

                    if(storageMode==0)
                    {

                        // For a rename, progress counts the whole file as soon as its turn starts,
                        // because no bytes are streamed.
                        copiedFilesSize += new File(videoPath).length();
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalFilesSize), String.valueOf(copiedFilesSize));
                        String moveTo = Environment.getExternalStorageDirectory() + "/.clockplus/.clockplus_DoNotDelete/.file";
                        String fileMoveTo = moveTo + "/" + videoName;


                        File sourceFile = new File(videoPath);
                        File targetFile = new File(fileMoveTo);


                        // Only a successful rename removes the MediaStore entry and writes a
                        // hidden-file record.
                        if (sourceFile.renameTo(targetFile))
                        {
                            AppUtils.removeFromMediaStore(VideosGalleryVideosActivity.this, videoPath);
                            recordStore.addHiddenFile(videoPath, fileMoveTo, folderName, "Videos", 0);
                        }


                        allVideoPaths.remove(videoPath);

                    }
                    else if(storageMode==1)
                    {

                        // On external storage the file is copied to the saved external path under
                        // its new name, and the original is deleted afterwards.
                        String moveTo=prefs.getString("pref_ext_storage_path","")+"/"+videoName;

                        try (InputStream inputStream=new FileInputStream(videoPath);
                             OutputStream outputStream = new FileOutputStream(moveTo))
                        {
                            // read returns -1 at end of file, so the loop stops once the whole
                            // file has been written.
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = inputStream.read(buf)) > 0)
                            {
                                outputStream.write(buf, 0, len);
                                copiedFilesSize += len;
                                long currentMillis= System.currentTimeMillis();
                                // Progress is published at most every 500 ms. Because
                                // lastTimeMillis starts at 0, the first chunk always publishes.
                                if(currentMillis-lastTimeMillis>500)
                                {
                                    lastTimeMillis=currentMillis;
                                    publishProgress(String.valueOf(i + 1), String.valueOf(totalFilesSize), String.valueOf(copiedFilesSize));
                                }
                            }

                            //Add records to the records table

                            recordStore.addHiddenFile(videoPath, moveTo, folderName, "Videos", 0);

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // A failed copy keeps the original where it is.
                            continue;
                        }


                        // Without a tree node the copy stays in place beside the original.
                        // onPostExecute then asks for tree access, and the grant deletes the
                        // originals that are still selected.
                        if (documentFile != null)
                        {
                            String fileName = AppUtils.getFileName(videoPath);
                            DocumentFile videoDocument = documentFile.findFile(fileName);
                            boolean deleted = videoDocument != null && videoDocument.delete();

                            if (deleted)
                            {
                                AppUtils.removeFromMediaStore(VideosGalleryVideosActivity.this, videoPath);
                                allVideoPaths.remove(videoPath);
                            }
                        }


                    }
                }

            }
            catch (Exception ignored) {}




            // The result is always false, and onPostExecute does not read it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {

            try
            {
                // AppUtils.startSync runs after every hide, whether or not each file was moved.
                AppUtils.startSync(VideosGalleryVideosActivity.this, false);

                // When external originals could not be deleted for lack of a tree grant, the
                // selection is kept and the access dialog opens. onActivityResult can then delete
                // those same selected files.
                if (storageMode == 1 && documentFile == null && prefs.getString("pref_ext_uri_tree", "").equals("") && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                {
                    showWriteAccessDialog();
                }
                else
                    {
                    // On the normal path the selection is dropped, and the grid is rebuilt from
                    // the reduced allVideoPaths. The screen closes if the folder is now empty;
                    // otherwise onBackPressed leaves selection mode.
                    selectedPaths = new ArrayList<>();
                    refreshVideoList();
                    gridAdapter.notifyDataSetChanged();
                    if (folderVideoPaths.size() == 0) finish();
                    else onBackPressed();
                }
                if(progressDialog!=null)
                {
                    if(progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
            }
            catch (Exception ignored) {}
        }

        /**
         * Receives the file number, the total bytes and the copied bytes as strings.
         */
        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            try
            {
                String number = values[0];
                String maxSize = AppUtils.formatFileSize(Long.parseLong(values[1]));
                String size = AppUtils.formatFileSize(Long.parseLong(values[2]));
                // With 512000 of 2048000 bytes copied, the gauge shows 25. A total of 0 throws,
                // and the catch skips that update.
                long percent = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);
                donutProgress.setProgress((int) percent);
                subText.setText(size + "/" + maxSize);
                numberText.setText(number + "/" + selectedPaths.size());
            }
            catch (Exception e) {e.printStackTrace();}

        }

    }

    private class DeleteVideosTask extends AsyncTask<String,String,Boolean>
    {
        ProgressDialog progressDialog;
        /**
         * Computed again from folderPath when the task starts. A value of 1 routes each deletion
         * through the document tree.
         */
        int deleteMode=0;

        DocumentFile documentFile;
        // The paths deleted on the worker thread; the grid's lists drop them in onPostExecute.
        ArrayList<String> deletedPaths=new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            progressDialog=new ProgressDialog(VideosGalleryVideosActivity.this);
            progressDialog.setTitle(getString(R.string.strDeletingVideo));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            deleteMode=AppUtils.getStorageType(VideosGalleryVideosActivity.this,folderPath);

            // On external storage with no tree and no saved grant, the access dialog opens while
            // the task keeps running. Every file then fails, and the task ends with the
            // cannot-delete toast.
            if(deleteMode==1)
            {
                documentFile=AppUtils.getDocumentFile(folderPath,VideosGalleryVideosActivity.this);
                if(documentFile==null)
                {
                    if (prefs.getString("pref_ext_uri_tree", "").equals(""))
                    {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                        {
                            showWriteAccessDialog();
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // deleted holds the outcome of the last file handled (false for no file), and
            // allDeleted turns false at any failure; together they decide the success path in
            // onPostExecute.
            boolean deleted=false, allDeleted=true;

            try
            {
                for(int i=0;i<selectedPaths.size();i++)
                {

                    String videoPath=selectedPaths.get(i);


                    // Only the bare file name is needed to look the file up inside the folder's
                    // tree.
                    String videoName=AppUtils.getFileName(videoPath);

                    if(deleteMode==0)
                    {
                        File videoFile=new File(videoPath);
                        // Internal files are deleted directly with File.delete.
                        deleted=videoFile.delete();
                    }
                    else if(documentFile!=null)
                    {
                        DocumentFile videoDocument = documentFile.findFile(videoName);
                        deleted=videoDocument != null && videoDocument.delete();
                    }


                    // Each success removes the MediaStore entry and records the path so
                    // onPostExecute can drop it from the lists.
                    if(deleted)
                    {
                        AppUtils.removeFromMediaStore(VideosGalleryVideosActivity.this, videoPath);
                        deletedPaths.add(videoPath);

                    }
                    else allDeleted=false;
                }
            }
            catch (Exception e) { allDeleted=false; }

            // With 3 selected files where the second fails, allDeleted becomes false and the task
            // reports failure. With no selection, deleted stays false, so the task also reports
            // failure.
            return deleted && allDeleted;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {

            try
            {
                if (progressDialog != null)
                {
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }

                // The deleted videos leave the lists and the selection; a failed one stays
                // selected.
                allVideoPaths.removeAll(deletedPaths);
                folderVideoPaths.removeAll(deletedPaths);
                selectedPaths.removeAll(deletedPaths);
                gridAdapter.notifyDataSetChanged();
                // On full success the screen closes if the folder is now empty; otherwise
                // onBackPressed leaves selection mode.
                if (result)
                {
                    selectedPaths.clear();
                    gridAdapter.notifyDataSetChanged();
                    if (folderVideoPaths.size() == 0) finish();
                    else
                        onBackPressed();
                }

                else
                    {
                    // On failure the counter is refreshed to show the videos that are still
                    // selected, and a toast reports the problem.
                    selectCountText.setText(getString(R.string.strSelectVideos)+"("+selectedPaths.size()+"/"+folderVideoPaths.size()+")");
                    Toast.makeText(VideosGalleryVideosActivity.this, getString(R.string.strUnableToDelete), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ignored) {}

        }

    }

    private boolean deleteSelectedViaDocumentTree()
    {
        // The returned value reflects only the last selected file.
        boolean deleted=false;
        try
        {
            // Looks up the tree node for folderPath. Without one, nothing is deleted and the
            // method returns false.
            DocumentFile tree = AppUtils.getDocumentFile(folderPath, this);

            if (tree != null)
            {
                for(int i=0;i<selectedPaths.size();i++)
                {
                    String videoPath=selectedPaths.get(i);

                    String newVideoName=AppUtils.getNewFileName(videoPath);

                    String defaultExternalStoragePath = prefs.getString("pref_ext_storage_path", "");

                    defaultExternalStoragePath += "/" + newVideoName;

                    String fileName=AppUtils.getFileName(videoPath);
                    // Originals are matched by file name inside the tree. A missing file counts as
                    // not deleted.
                    DocumentFile videoDocument = tree.findFile(fileName);
                    if (videoDocument != null)
                    {
                        deleted = videoDocument.delete();
                        if (deleted)
                        {
                            AppUtils.removeFromMediaStore(this, videoPath);
                            // The grid is rebuilt by the LoadVideosTask that onResume starts after
                            // the picker result is delivered.
                            allVideoPaths.remove(videoPath);
                        }
                    }
                    else
                    {
                        deleted = false;
                    }
                }

                // Leaves selection mode and clears the selection once the loop ends.
                onBackPressed();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return deleted;
    }

    private void showDeleteConfirmDialog()
    {
        // The positive button starts DeleteVideosTask. The negative button only closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.strDeleteVideo));
        alertDialog.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedVideos));

        alertDialog.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {

                new DeleteVideosTask().execute();
            }
        });

        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alertDialog.show();
    }

    private void hideSelectedVideos()
    {
        // Hiding with nothing selected shows a toast instead of starting the task.
        if(selectedPaths.size()==0)
        {
            Toast.makeText(this, getString(R.string.strNoVideosSelected), Toast.LENGTH_SHORT).show();
        }
        else
        {
            new HideVideosTask().execute();
        }
    }

    private void initUnityAds() {
        // The listener is added before initialization, so the ready callback can show the
        // interstitial.
        UnityAds.addListener(new UnityAdsListener());
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false);
    }

    private boolean isTabletLayout(Context context) {
        // Large and xlarge layouts both count as tablets and get 5 columns.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }


    /**
     * The first time an ad becomes ready, it is shown as an interstitial. The other callbacks only
     * log.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String placementId) {
            Log.d("Unity Ads", "Interstitial ready");

            if (!interstitialShowing)
                showInterstitialAd();
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            Log.d("Unity Ads", "Interstitial started");
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            Log.d("Unity Ads", "Interstitial finished");
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            Log.d("Unity Ads", "Interstitial error: " + message);
        }

    }

    /**
     * The banner container is shown when the banner loads and hidden when it fails to load.
     */
    private class BannerListener implements BannerView.IListener {
        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            adContainer.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {

        }

        @Override
        public void onBannerLeftApplication(BannerView bannerAdView) {

        }
    }

    private void applyTheme(){
        // Indices 0 to 24 each select one style. Any other value calls no setTheme and keeps the
        // default theme.
        if(themeIndex==0)setTheme(R.style.AppThemeForAll);
        if(themeIndex==1)setTheme(R.style.AppThemeForAll1);
        if(themeIndex==2)setTheme(R.style.AppThemeForAll2);
        if(themeIndex==3)setTheme(R.style.AppThemeForAll3);
        if(themeIndex==4)setTheme(R.style.AppThemeForAll4);
        if(themeIndex==5)setTheme(R.style.AppThemeForAll5);
        if(themeIndex==6)setTheme(R.style.AppThemeForAll6);
        if(themeIndex==7)setTheme(R.style.AppThemeForAll7);
        if(themeIndex==8)setTheme(R.style.AppThemeForAll8);
        if(themeIndex==9)setTheme(R.style.AppThemeForAll9);
        if(themeIndex==10)setTheme(R.style.AppThemeForAll10);
        if(themeIndex==11)setTheme(R.style.AppThemeForAll11);
        if(themeIndex==12)setTheme(R.style.AppThemeForAll12);
        if(themeIndex==13)setTheme(R.style.AppThemeForAll13);
        if(themeIndex==14)setTheme(R.style.AppThemeForAll14);
        if(themeIndex==15)setTheme(R.style.AppThemeForAll15);
        if(themeIndex==16)setTheme(R.style.AppThemeForAll16);
        if(themeIndex==17)setTheme(R.style.AppThemeForAll17);
        if(themeIndex==18)setTheme(R.style.AppThemeForAll18);
        if(themeIndex==19)setTheme(R.style.AppThemeForAll19);
        if(themeIndex==20)setTheme(R.style.AppThemeForAll20);
        if(themeIndex==21)setTheme(R.style.AppThemeForAll21);
        if(themeIndex==22)setTheme(R.style.AppThemeForAll22);
        if(themeIndex==23)setTheme(R.style.AppThemeForAll23);
        if(themeIndex==24)setTheme(R.style.AppThemeForAll24);
    }



    private void shareSelectedVideos()
    {
        // Shares every selected path through AppUtils.sharePaths.
        AppUtils.sharePaths(this,selectedPaths);
    }

    /**
     * Opens a full-screen tutorial dialog. Its button launches the folder-tree picker with request
     * code 42, which onActivityResult handles.
     */
    @SuppressLint("InlinedApi")
    public void showWriteAccessDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        int color=prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        TextView continueText=(TextView)dialog.findViewById(R.id.textViewContinue);
        continueText.setTextColor(color);
        LinearLayout button1=(LinearLayout)dialog.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Requests read, write, persistable and prefix grants, so onActivityResult can
                // make the permission persist.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivityForResult(intent, 42);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showInterstitialAd() {
        // Shows the interstitial only if its placement is ready, and marks it as shown so the
        // ready callback does not show it again.
        if (UnityAds.isReady("Interstitial_Android")) {
            interstitialShowing = true;
            UnityAds.show(this, "Interstitial_Android");
        }
    }

}
