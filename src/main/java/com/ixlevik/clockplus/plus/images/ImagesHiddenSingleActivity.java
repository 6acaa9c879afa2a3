/*
 * Shows the hidden images of one folder in a full-screen pager and lets the user restore, share or
 * delete the image on screen. On each resume the folder's database rows are read into two parallel
 * lists, hiddenImages and imagePaths, and a new ImagePagerAdapter is bound to imagePaths. Restore
 * and delete run as AsyncTasks that capture the pager's current index in onPreExecute, change
 * files and rows in the background, then on the main thread remove that index from both lists and
 * refresh the adapter. Sharing uses selectedPos instead, which comes from the intent and then
 * follows page scrolling.
 */
package com.ixlevik.clockplus.plus.images;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.files.model.HiddenFileItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Acts as the click listener for the three bottom-menu layouts that onCreate registers.
 */
public class ImagesHiddenSingleActivity extends BaseActivity implements View.OnClickListener {

    ViewPager mViewPager;
    ArrayList<HiddenFileItem> hiddenImages = new ArrayList<HiddenFileItem>();
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Static, so other classes can reach these menu layouts without an instance; each onCreate
     * overwrites them with the newest activity's views.
     */
    public static RelativeLayout topMenuLayout, bottomMenuLayout;
    /**
     * Starts from the POSITION extra and is then updated by page scrolling; restore and delete
     * read the pager's current item rather than this field.
     */
    int selectedPos = 0;
    File file;
    SharedPreferences preferences;
    DatabaseHelper dbHelper;
    TextView textView2;
    ImagePagerAdapter pagerAdapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Stays empty when the intent carries no extras; it selects which rows loadHiddenImages reads.
     */
    String folderName = "";

    /**
     * Deletes the file at the pager's current index, then its database row, and on success drops
     * that entry from both lists.
     */
    private class DeleteFileTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog pd;
        int pos = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            // pos was captured on the main thread in onPreExecute, before this background step
            // runs.
            String files = imagePaths.get(pos);
            boolean isDeleteSuccess = new File(files).delete();

            // The row is removed only once the file is gone, so a failed delete leaves both the
            // file and its row in place.
            if (isDeleteSuccess) {
                dbHelper.deleteHiddenFile(files);
            }

            return isDeleteSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.startSync(ImagesHiddenSingleActivity.this, false);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (result) {
                // imagePaths is the same list object the adapter was built with, so its count
                // drops by one; getItemPosition returning POSITION_NONE makes the pager rebuild
                // its pages.
                hiddenImages.remove(pos);
                imagePaths.remove(pos);
                pagerAdapter.notifyDataSetChanged();

                /**
                 * NOTE : IF NO IMAGES LEFT THEN FINISH THIS ACTIVITY AND GO
                 * BACK TO THE PREVIOUS ACTIVITY
                 */
                if (hiddenImages.size() == 0) {
                    finish();
                }
            } else {
                Toast.makeText(ImagesHiddenSingleActivity.this, getString(R.string.strUnableToDeleteImage),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(ImagesHiddenSingleActivity.this);
            pd.setTitle(getString(R.string.strDeletingImage));
            pd.setMessage(getString(R.string.strPleaseWait));
            pd.setCancelable(false);

            pd.show();
            // Fixing the index here means a page change while the task runs does not shift which
            // entry is removed.
            pos = mViewPager.getCurrentItem();
        }
    }

    /**
     * Moves the current image back to its original path and shows byte progress in a custom
     * dialog; the views are set up in onPreExecute and read by the other callbacks.
     */
    private class DecryptFileTask extends AsyncTask<String, String, Boolean> {

        Dialog progressDialog;
        TextView textViewNumberOfFiles, textViewSubText, textView;
        DonutProgress donutProgress;
        /**
         * fileSize is the source length, totalToRead the bytes handled so far, and tickStart the
         * time of the last publish; tickStart starts at 0, so the first chunk always publishes.
         */
        long fileSize = 0;
        long totalToRead = 0;
        long tickStart = 0;
        int pos = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            // files is the item's getPath path and is the source; newName starts as getOriginalPath
            // and is the target.
            String files = hiddenImages.get(pos).getPath();
            fileSize = new File(files).length();
            String newName = hiddenImages.get(pos).getOriginalPath();
            String name = AppUtils.getFileName(newName);
            // 0 takes the rename branch and 1 the copy branch; any other value skips both, and
            // restored stays false.
            int storageType = AppUtils.getStorageType(ImagesHiddenSingleActivity.this, newName);
            boolean restored = false;

            if (storageType == 0) {
                // A rename moves the whole file at once, so totalToRead jumps from 0 to fileSize
                // and one update shows it complete.
                totalToRead += new File(files).length();
                // onProgressUpdate reads index 1 as the total and index 2 as bytes done; index 0
                // is not read there.
                String[] prog = {"1", String.valueOf(fileSize), String.valueOf(totalToRead)};
                publishProgress(prog);

                // The media scan and row removal happen only when the rename succeeds.
                if (new File(files).renameTo(new File(newName))) {
                    AppUtils.scanMediaFile(ImagesHiddenSingleActivity.this, newName);
                    dbHelper.deleteHiddenFile(files);
                    restored = true;
                }
            } else if (storageType == 1) {
                boolean isSuccess = true;
                // With no stored tree URI the copy goes to the primary root's "clockplus" folder,
                // and newName is reassigned so the later scan targets the copy.
                if (preferences.getString("pref_ext_uri_tree", "").equals("")) {

                    // This local shadows the activity field folderName, which stays unchanged.
                    String folderName = preferences.getString("pref_int_storage_name", "") + "/" +
                            "clockplus";
                    newName = folderName + "/" + name;

                    // try-with-resources closes both streams even if a read or write throws; the
                    // catch then marks the copy failed so the source is kept.
                    try (InputStream in = new FileInputStream(files);
                         OutputStream out = new FileOutputStream(newName)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        // Copies in 8192-byte chunks; a 2048000-byte file takes 250 reads, and the
                        // loop ends when read returns -1.
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            totalToRead += read;
                            long tickCurrent = System.currentTimeMillis();
                            // Publishes at most once per 500 ms, so a copy that finishes faster
                            // than that shows only the first chunk's update.
                            if (tickCurrent - tickStart > 500) {
                                tickStart = tickCurrent;

                                String[] prog = {"1", String.valueOf(fileSize), String.valueOf(totalToRead)};
                                publishProgress(prog);
                            }
                        }

                        in.close();
                        out.close();
                    } catch (IOException e) {
                        isSuccess = false;
                        e.printStackTrace();
                    }
                } else {
                    // Keeps everything before the last slash, so /a/b/img.jpg gives /a/b, which
                    // AppUtils.getDocumentFile resolves.
                    String folderName = newName.substring(0, newName.lastIndexOf("/"));
                    androidx.documentfile.provider.DocumentFile documentFile = AppUtils.getDocumentFile(folderName,
                            ImagesHiddenSingleActivity.this);
                    // The target is created with an empty MIME type and the original file name
                    // from name.
                    androidx.documentfile.provider.DocumentFile childFile = documentFile.createFile("", name);

                    try (InputStream in = new FileInputStream(files);
                         OutputStream out = getContentResolver().openOutputStream(childFile.getUri())) {

                        byte[] buffer = new byte[8192];
                        int read;

                        while ((read = in.read(buffer)) > 0) {
                            // When openOutputStream gives null, bytes are still counted for
                            // progress but not written, and isSuccess is set false after the loop.
                            if (out != null) {
                                out.write(buffer, 0, read);
                            }
                            totalToRead += read;
                            long tickCurrent = System.currentTimeMillis();
                            if (tickCurrent - tickStart > 500) {
                                tickStart = tickCurrent;
                                String[] prog = {"1", String.valueOf(fileSize), String.valueOf(totalToRead)};
                                publishProgress(prog);
                            }
                        }

                        in.close();
                        if (out != null) {
                            out.close();
                        } else {
                            isSuccess = false;
                        }
                    } catch (IOException e) {
                        isSuccess = false;
                        e.printStackTrace();
                    }
                }

                // The source is deleted only after a whole copy, and the row is dropped only if
                // that delete succeeds.
                if (isSuccess) {
                    if (new File(files).delete()) {
                        AppUtils.scanMediaFile(ImagesHiddenSingleActivity.this, newName);
                        dbHelper.deleteHiddenFile(files);
                        restored = true;
                    }
                }
            }

            return restored;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Sync is started whether or not the restore worked.
            AppUtils.startSync(ImagesHiddenSingleActivity.this, false);
            if (result) {
                // Same index removal as in the delete task, on both parallel lists, before the
                // adapter refresh.
                hiddenImages.remove(pos);
                imagePaths.remove(pos);
                pagerAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(ImagesHiddenSingleActivity.this, getString(R.string.strUnableToRestoreImage),
                        Toast.LENGTH_SHORT).show();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // This check sits outside the success branch, so an empty list after any restore
            // attempt closes the activity.
            if (hiddenImages.size() == 0) {
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                // values[1] is the total and values[2] the bytes done, both sent as strings by
                // doInBackground.
                String total = AppUtils.formatFileSize(Long.parseLong(values[1]));
                String done = AppUtils.formatFileSize(Long.parseLong(values[2]));
                // Multiplying before dividing keeps integer precision: 1024000 * 100 / 2048000
                // gives 50, while dividing first would give 0. A zero total throws
                // ArithmeticException, which the catch below absorbs.
                long progPercent = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);
                donutProgress.setProgress((int) progPercent);
                textViewSubText.setText(done + "/" + total);
                textViewNumberOfFiles.setText("1/1");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ImagesHiddenSingleActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            // The dialog layout must contain these ids, since findViewById returns null otherwise
            // and the setup calls below would throw.
            donutProgress = progressDialog.findViewById(R.id.donut_progress);

            textView = progressDialog.findViewById(R.id.textViewTitle);
            textView.setText(getString(R.string.strDecrypting));

            textViewSubText = progressDialog.findViewById(R.id.textViewSubText);
            textViewNumberOfFiles = progressDialog.findViewById(R.id.textViewNumberOfFiles);
            // Progress is kept on a 0 to 100 scale to match the percentage computed in
            // onProgressUpdate.
            donutProgress.setMax(100);
            textViewSubText.setText("0 KB/" + AppUtils.formatFileSize(
                    fileSize));
            textViewNumberOfFiles.setText("1/1");

            donutProgress.setProgress(0);
            progressDialog.show();
            // As in the delete task, the index is taken on the main thread before the background
            // work starts.
            pos = mViewPager.getCurrentItem();
        }
    }

    /**
     * Loads the hidden images of the current folder from the database
     */
    private void loadHiddenImages() {
        // New list objects each call; the adapter built in onResume holds this exact
        // imagePaths list.
        imagePaths = new ArrayList<String>();
        hiddenImages = new ArrayList<HiddenFileItem>();

        // A null cursor leaves both freshly created lists empty.
        Cursor tempCur = dbHelper.getHiddenFiles(folderName, "Images");
        if (tempCur != null) {
            if (tempCur.moveToFirst()) {
                String id;
                String fileName, fileOldName, name;
                int isSync;
                do {
                    id = String.valueOf(tempCur.getInt(tempCur.getColumnIndex("HiddenFilesColumnID")));
                    fileName = tempCur.getString(tempCur.getColumnIndex("HiddenFilesNewName"));
                    fileOldName = tempCur.getString(tempCur.getColumnIndex("HiddenFilesOldName"));
                    isSync = tempCur.getInt(tempCur.getColumnIndex("HiddenFilesIsSync"));
                    // count is the cursor's total row count, the same for every item, and is
                    // stored as a string in each HiddenFileItem.
                    int count = tempCur.getCount();
                    name = AppUtils.getFileName(fileName);

                    hiddenImages.add(new HiddenFileItem(id, name, fileName, String.valueOf(count), fileOldName, isSync));
                    // imagePaths holds the same paths in the same order as
                    // hiddenImages, so one index addresses both.
                    imagePaths.add(fileName);
                } while (tempCur.moveToNext());
            }
            // The cursor is closed only when it is non-null, after all rows are read.
            tempCur.close();
        }
    }

    /**
     * Only the positive button starts DeleteFileTask; the negative button's empty handler just
     * lets the dialog close.
     */
    public void showDeleteDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                ImagesHiddenSingleActivity.this);
        builder.setTitle(getString(R.string.strDeleteImage));
        builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteThisImage));
        builder.setPositiveButton(getString(R.string.strDelete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteFileTask().execute();

                    }
                });

        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Restores the current image to its original location
     */
    public void decryptCurrentImage() {
        // The task restores whichever page is current when its onPreExecute runs, not selectedPos.
        new DecryptFileTask().execute();
    }

    /**
     * Shares the current image
     */
    public void shareCurrentImage() {
        ArrayList<String> paths = new ArrayList<String>();
        // Shares a single path chosen by selectedPos, which follows scrolling, so it can differ
        // from the current item in the middle of a drag.
        paths.add(imagePaths.get(selectedPos));
        AppUtils.sharePaths(ImagesHiddenSingleActivity.this,
                paths);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // The three ids match the layouts registered with this listener at the end of onCreate.
        switch (v.getId()) {
            case R.id.linearLayout1:
                decryptCurrentImage();
                break;
            case R.id.linearLayout2:
                shareCurrentImage();
                break;
            case R.id.linearLayout3:
                showDeleteDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.image_viewer_activity_for_hidden);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        options.showImageOnLoading(R.drawable.nophotos);
        options.showImageForEmptyUri(R.drawable.nophotos);
        options.showImageOnFail(R.drawable.nophotos);
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.considerExifParams(true);
        options.build();
        // Initialises the shared ImageLoader singleton with the default configuration for this
        // context.
        imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the POSITION key is missing, so the first image shows by
            // default.
            selectedPos = extras.getInt("POSITION");
            folderName = extras.getString("FOLDER_NAME");
        }
        // The restore task reads the storage-name and tree-URI keys from this private preferences
        // file.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        dbHelper = new DatabaseHelper(this);

        topMenuLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        bottomMenuLayout = (RelativeLayout) findViewById(R.id.menu_layout);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        // Tints the icon white over the dark full-screen viewer.
        imageView2.setColorFilter(Color.parseColor("#FFFFFF"));

        ImageView imageView3 = (ImageView) findViewById(R.id.ImageView01);
        imageView3.setColorFilter(Color.parseColor("#FFFFFF"));

        ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon closes the viewer, like the system back button.
                finish();
            }
        });
        textView2 = (TextView) findViewById(R.id.textView2);


        // Keeps selectedPos, file and the title text in step with the page position.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires on every scroll frame, with position as the left-most
                // visible page, so these fields follow a drag before the page settles.
                file = new File(hiddenImages.get(position).getPath());
                selectedPos = position;
                // Shows the text after the last slash, so /a/b/img.jpg gives img.jpg; with no
                // slash lastIndexOf gives -1 and the whole path is shown.
                textView2.setText(hiddenImages.get(position).getPath().substring(
                        hiddenImages.get(selectedPos).getPath().lastIndexOf("/") + 1,
                        hiddenImages.get(selectedPos).getPath().length()));
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Each layout is a button in the bottom menu, dispatched by id in onClick.
        LinearLayout one = (LinearLayout) findViewById(R.id.linearLayout1);
        LinearLayout two = (LinearLayout) findViewById(R.id.linearLayout2);
        LinearLayout three = (LinearLayout) findViewById(R.id.linearLayout3);
        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up rows changed elsewhere; a new adapter is built
        // because loadHiddenImages replaces the list objects.
        loadHiddenImages();

        pagerAdapter = new ImagePagerAdapter(ImagesHiddenSingleActivity.this, imagePaths);
        mViewPager.setAdapter(pagerAdapter);
        // Reuses the last selectedPos, so returning to the activity shows the same index while it
        // still exists.
        mViewPager.setCurrentItem(selectedPos);

        textView2 = (TextView) findViewById(R.id.textView2);
        // Guards the title against a list that shrank since selectedPos was set, where get would
        // throw.
        if (hiddenImages.size() > selectedPos) {
            textView2.setText(hiddenImages.get(selectedPos).getPath().substring(
                    hiddenImages.get(selectedPos).getPath().lastIndexOf("/") + 1,
                    hiddenImages.get(selectedPos).getPath().length()));
        }
    }
}
