/*
 * Browses folders on external storage and lets the user hide, delete, open or share files, either
 * one at a time from a per-file dialog or in bulk through a selection mode. loadFiles fills the
 * shared files list from currentDir, and the adapter draws that list and highlights the entries
 * held in selectedFiles. Hiding runs MoveFilesTask, which moves each selected file to a
 * destination picked by storage type and records it in the hidden-files database. When an
 * external-storage move fails, the user is sent through a folder-tree picker, and onActivityResult
 * finishes the job with hideViaTreeUri. DeleteFilesTask removes the selected files outright, and
 * users without the pro purchase who have a network get Unity banner and interstitial ads.
 */
package com.ixlevik.clockplus.plus.files;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.lzyzsd.circleprogress.DonutProgress;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The bottom-bar buttons (hide, delete, share) route to onClick. A long press routes to
 * onItemLongClick, which is how selection mode usually starts.
 */
public class Activity_File_Picker extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /* ===================== UI ===================== */
    private ListView listView;
    /**
     * Reassigned in onCreate and whenever loadFiles is called with recreate set. Every instance
     * wraps the same files list object, so changes to files show up after notifyDataSetChanged
     * without building a new adapter.
     */
    private FileListAdapter adapter;
    private TextView noFilesText;

    /* ===================== Selection bottom / top ===================== */
    private LinearLayout bottomMenu, topLayout;
    private TextView selectionLabel;
    private ImageView selectAllIcon;

    /* ===================== Data ===================== */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Shared by the UI thread and the background tasks, which walk it by index. Several paths swap
     * in a new list rather than clearing it. Membership uses File.equals, which compares
     * pathnames, so a File rebuilt from the same path still counts as selected.
     */
    private ArrayList<File> selectedFiles = new ArrayList<>();

    /**
     * The folder being listed. It starts at the external storage root, or at the "file_path" extra
     * if given. Item clicks move it down and onBackPressed moves it up; MoveFilesTask and
     * hideViaTreeUri also use it to find the source directory.
     */
    private File currentDir;
    /**
     * Name suffixes checked with endsWith by ExtensionFilter. The empty array set in onCreate
     * means every file is listed.
     */
    private String[] acceptedExtensions;
    private boolean showHiddenFiles = false;
    /**
     * Stored with each hidden-file record. It is taken from the "FOLDER_NAME" extra, and
     * Bundle.getString returns null when that key is absent.
     */
    private String folderName = "";

    /* ===================== State ===================== */
    private boolean selectionMode = false;
    /**
     * Set by the single-file dialog actions so that task completion does not call onBackPressed.
     * Outside selection mode that call would move up a folder. Each completion path resets it to
     * false.
     */
    private boolean skipBackPress = false;
    /**
     * Recomputed by every loadFiles call. It decides whether the edit menu item is visible, so a
     * folder holding only subfolders offers no selection mode.
     */
    boolean hasRegularFiles = false;

    private int accentColor;
    /**
     * Written in MoveFilesTask.onPreExecute from the current directory's storage type. Value 0
     * moves to the internal hidden folder and 1 moves to the external storage path; any other
     * value fails the move. onPostExecute reads it again to choose the tree-access dialog.
     */
    private int storageMode = 0;

    /* ===================== Services ===================== */
    private DatabaseHelper hiddenDb;
    /**
     * Null until onCreateOptionsMenu runs, which is why every other use checks it first.
     */
    private MenuItem editMenuItem;

    /* ===================== Ads (Unity) ===================== */
    private RelativeLayout adLayout;
    /**
     * Keeps initUnityAds to a single run per activity instance, no matter how often the hide
     * button is tapped.
     */
    private boolean unityInitialized = false;
    /**
     * Set by showInterstitial just before showing. After that the ready callback no longer shows
     * another interstitial.
     */
    private boolean interstitialShown = false;

    /* ===================== ================= APP THEME ===================== ================= */

    private void applyTheme() {

        // Theme index from preferences, 0 to 24. Any other value leaves the manifest theme in
        // place. onCreate calls this before setContentView, which the platform requires for the
        // theme to reach the inflated layout.
        int selectedAppTheme =
                AppUtils.getIntPref(this, "pref_selected_app_number", 0);

        if (selectedAppTheme == 0) setTheme(R.style.AppThemeForAll);
        if (selectedAppTheme == 1) setTheme(R.style.AppThemeForAll1);
        if (selectedAppTheme == 2) setTheme(R.style.AppThemeForAll2);
        if (selectedAppTheme == 3) setTheme(R.style.AppThemeForAll3);
        if (selectedAppTheme == 4) setTheme(R.style.AppThemeForAll4);
        if (selectedAppTheme == 5) setTheme(R.style.AppThemeForAll5);
        if (selectedAppTheme == 6) setTheme(R.style.AppThemeForAll6);
        if (selectedAppTheme == 7) setTheme(R.style.AppThemeForAll7);
        if (selectedAppTheme == 8) setTheme(R.style.AppThemeForAll8);
        if (selectedAppTheme == 9) setTheme(R.style.AppThemeForAll9);
        if (selectedAppTheme == 10) setTheme(R.style.AppThemeForAll10);
        if (selectedAppTheme == 11) setTheme(R.style.AppThemeForAll11);
        if (selectedAppTheme == 12) setTheme(R.style.AppThemeForAll12);
        if (selectedAppTheme == 13) setTheme(R.style.AppThemeForAll13);
        if (selectedAppTheme == 14) setTheme(R.style.AppThemeForAll14);
        if (selectedAppTheme == 15) setTheme(R.style.AppThemeForAll15);
        if (selectedAppTheme == 16) setTheme(R.style.AppThemeForAll16);
        if (selectedAppTheme == 17) setTheme(R.style.AppThemeForAll17);
        if (selectedAppTheme == 18) setTheme(R.style.AppThemeForAll18);
        if (selectedAppTheme == 19) setTheme(R.style.AppThemeForAll19);
        if (selectedAppTheme == 20) setTheme(R.style.AppThemeForAll20);
        if (selectedAppTheme == 21) setTheme(R.style.AppThemeForAll21);
        if (selectedAppTheme == 22) setTheme(R.style.AppThemeForAll22);
        if (selectedAppTheme == 23) setTheme(R.style.AppThemeForAll23);
        if (selectedAppTheme == 24) setTheme(R.style.AppThemeForAll24);
    }

    /* ===================== ================= DIALOGS & ACTIONS ===================== ================= */

    /** SHARE SELECTED FILES */
    private void shareSelected() {
        // Shares whatever selectedFiles holds at tap time. The selection is not cleared
        // afterwards.
        AppUtils.shareFiles(this, selectedFiles);
    }

    /** TOGGLE SELECTION FOR ITEM */
    private void toggleSelection(int position) {

        // Called from onItemLongClick when selection mode starts, so the pressed file becomes the
        // first selection. The label counts every listed entry, folders included. For example,
        // with five entries and two selected it reads "(2/5)", and the select-all icon turns
        // checked only when both counts match.
        if (selectedFiles.contains(files.get(position))) {
            selectedFiles.remove(files.get(position));
        } else {
            selectedFiles.add(files.get(position));
        }

        String label = getString(R.string.strSelectFiles)
                + " (" + selectedFiles.size() + "/" + files.size() + ")";
        selectionLabel.setText(label);

        if (selectedFiles.size() == files.size()) {
            selectAllIcon.setImageResource(R.drawable.ic_check);
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the selected originals through the SAF tree URI and records them as hidden
     */
    private boolean hideViaTreeUri() {

        // Stays false if the tree lookup returns null or anything throws. Otherwise it takes the
        // outcome for the last file in the loop. For example, with three files where the third is
        // not found in the tree, the method returns false even though the first two were recorded.
        boolean value = false;

        try {

            // Maps the current directory to a DocumentFile under the saved tree URI. A null result
            // skips everything and leaves selectedFiles untouched.
            DocumentFile rootDir =
                    AppUtils.getDocumentFile(
                            currentDir.getAbsolutePath(),
                            this
                    );

            if (rootDir != null) {

                boolean deleted = false;

                for (int i = 0; i < selectedFiles.size(); i++) {

                    File currentFile = selectedFiles.get(i);

                    // Looks the file up by name among the direct children of currentDir's document
                    // only. The tree is searched no deeper than that.
                    DocumentFile originalDoc =
                            rootDir.findFile(
                                    AppUtils.getFileName(
                                            currentFile.getAbsolutePath()
                                    )
                            );

                    if (originalDoc != null) {

                        String fileName =
                                AppUtils.getFileName(
                                        currentFile.getAbsolutePath()
                                );

                        String storagePath =
                                AppUtils.getStringPref(
                                        this,
                                        "pref_ext_storage_path",
                                        ""
                                ) + "/" + fileName;

                        // The original is deleted only when the move task's copy is complete. The
                        // record and the list removal happen only when it was deleted. The stored
                        // destination is pref_ext_storage_path plus the file name, the same as the
                        // move task's external branch.
                        deleted = new File(storagePath).length() == currentFile.length() && originalDoc.delete();
                        if (deleted) {
                            hiddenDb.addHiddenFile(
                                    currentFile.getAbsolutePath(),
                                    storagePath,
                                    folderName,
                                    "Files",
                                    0
                            );

                            // Runs on the main thread inside onActivityResult, the thread the
                            // adapter reads files from. The notifyDataSetChanged after the loop
                            // then redraws without the removed entries.
                            files.remove(currentFile);
                        }

                    } else {
                        deleted = false;
                    }
                }

                // Clears the selection and, as the move task does, leaves selection mode unless the
                // hide came from a single file's dialog.
                selectedFiles = new ArrayList<>();
                adapter.notifyDataSetChanged();
                if (!skipBackPress) {
                    onBackPressed();
                }
                skipBackPress = false;
                value = deleted;
            }

        } catch (Exception e) {
            // Any exception returns false, so onActivityResult shows the invalid-directory toast.
            // Files already handled before the exception stay recorded.
            e.printStackTrace();
        }

        return value;
    }

    /** CONFIRM DELETE */
    private void confirmDelete() {

        // Bulk delete from the bottom bar. The negative button has an empty handler, so cancelling
        // only closes the dialog and keeps the selection.
        AlertDialog.Builder alert =
                new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.strDelete));
        alert.setMessage(
                getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles)
        );

        // The task reads selectedFiles when it runs. Its onPostExecute then leaves selection mode,
        // because skipBackPress is false on this path.
        alert.setPositiveButton(
                getString(R.string.strDelete),
                (dialog, which) ->
                        new DeleteFilesTask().execute()
        );

        alert.setNegativeButton(
                android.R.string.no,
                (dialog, which) -> {
                }
        );

        alert.show();
    }

    /** MOVE SELECTED */
    private void moveSelectedFiles() {

        // An empty selection only shows a toast. No task starts, so no progress dialog appears and
        // no storage-type check runs.
        if (selectedFiles.size() == 0) {
            Toast.makeText(
                    this,
                    getString(R.string.strNoFilesSelected),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            new MoveFilesTask().execute();
        }
    }

    /* ===================== ================= UNITY ADS ===================== ================= */

    /** Unity Ads listener (interstitial only) */
    private class UnityAdsListener implements IUnityAdsListener {

        /**
         * Registered by initUnityAds. All callbacks except the ready one only log.
         */
        @Override
        public void onUnityAdsError(
                UnityAds.UnityAdsError error,
                String message
        ) {
            Log.d("Unity Ads", "Interstitial error: " + message);
        }

        @Override
        public void onUnityAdsFinish(
                String placement,
                UnityAds.FinishState result
        ) {
            Log.d("Unity Ads", "Interstitial finished");
        }

        @Override
        public void onUnityAdsReady(String placement) {

            Log.d("Unity Ads", "Interstitial ready");

            // The ready callback can fire more than once. The flag limits the activity to a single
            // interstitial, and showInterstitial still checks readiness itself.
            if (!interstitialShown) {
                showInterstitial();
            }
        }

        @Override
        public void onUnityAdsStart(String placement) {
            Log.d("Unity Ads", "Interstitial started");
        }
    }

    /** Banner ad listener */
    private class BannerListener
            implements BannerView.IListener {

        @Override
        public void onBannerFailedToLoad(
                BannerView bannerView,
                BannerErrorInfo info
        ) {
            Log.d("Unity Ads",
                    "Banner load failed Error: " + info);
            // A failed banner hides its container, so no empty ad space stays on screen.
            adLayout.setVisibility(View.GONE);
        }

        @Override
        public void onBannerLoaded(BannerView bannerView) {
            adLayout.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        @Override
        public void onBannerClick(BannerView bv) { }

        @Override
        public void onBannerLeftApplication(BannerView bv) { }
    }

    /** Initialize Unity SDK */
    private void initUnityAds() {
        // The listener is added before initialize so it is already in place when readiness
        // callbacks arrive.
        UnityAds.addListener(new UnityAdsListener());
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false);
    }

    /* ===================== FILE DIALOG ===================== */

    private void showFileDialog(int position) {

        // Per-file action dialog, opened only outside selection mode. position is the row index at
        // click time, and each button reads files.get(position) when it is tapped.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_vault_files_single);

        // getWindow can be null, so the full-width layout is applied only when a window exists.
        if (dialog.getWindow() != null) {

            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        TextView title = dialog.findViewById(R.id.textViewTitle);
        title.setText(files.get(position).getName());
        title.setBackgroundColor(accentColor);

        LinearLayout hide = dialog.findViewById(R.id.layHide);
        LinearLayout open = dialog.findViewById(R.id.layOpen);
        LinearLayout share = dialog.findViewById(R.id.layShare);
        LinearLayout delete = dialog.findViewById(R.id.layDelete);

        TextView text = dialog.findViewById(R.id.textViewHide);
        text.setText(getString(R.string.strHide));

        // Hiding asks for confirmation first. The confirmation dialog is separate from this one,
        // which is dismissed straight after it is shown.
        hide.setOnClickListener(v -> {

            AlertDialog.Builder alert =
                    new AlertDialog.Builder(this);

            alert.setMessage(
                    getString(R.string.strAreYouSureYouWantToHide)
                            .concat(" ")
                            .concat(files.get(position).getName())
                            .concat("?")
            );

            alert.setPositiveButton(
                    getString(R.string.strHide),
                    (alertDialog, which) -> {
                        // Outside selection mode selectedFiles is normally empty, so the move
                        // handles just this file. Setting skipBackPress stops the task's
                        // completion from calling onBackPressed, which here would move up to the
                        // parent folder.
                        selectedFiles.add(files.get(position));
                        skipBackPress = true;
                        moveSelectedFiles();
                    }
            );

            alert.setNegativeButton(
                    getString(R.string.strNo),
                    (alertDialog, which) -> {
                    }
            );

            alert.create().show();
            dialog.dismiss();
        });

        open.setOnClickListener(v -> {

            try {
                // The authority is the package name plus ".provider", and it must match a
                // FileProvider declared in the manifest. The read-grant flag lets the receiving
                // app open the content URI.
                Uri uri =
                        FileProvider.getUriForFile(
                                this,
                                getPackageName() + ".provider",
                                files.get(position)
                        );
                Intent i =
                        new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(i);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(
                        this,
                        getString(R.string.strUnknownFileType),
                        Toast.LENGTH_SHORT
                ).show();
            }
            dialog.dismiss();
        });

        // Shares a one-item list built here, so selectedFiles is not touched.
        share.setOnClickListener(v -> {

            ArrayList<File> sharedFileList =
                    new ArrayList<File>();

            sharedFileList.add(files.get(position));

            AppUtils.shareFiles(
                    this,
                    sharedFileList
            );
            dialog.dismiss();
        });

        // Same pattern as hide: the file is added to selectedFiles and skipBackPress keeps the
        // user in the current folder after DeleteFilesTask finishes.
        delete.setOnClickListener(v -> {

            AlertDialog.Builder alert =
                    new AlertDialog.Builder(this);

            alert.setMessage(
                    getString(R.string.strAreYouSureYouWantToDelete)
                            .concat(" ")
                            .concat(files.get(position).getName())
                            .concat("?")
            );

            alert.setPositiveButton(
                    getString(R.string.strDelete),
                    (alertDialog, which) -> {

                        selectedFiles.add(
                                files.get(position)
                        );
                        skipBackPress = true;
                        new DeleteFilesTask().execute();
                    }
            );

            alert.setNegativeButton(
                    getString(R.string.strNo),
                    (alertDialog, which) -> {
                    }
            );

            alert.create().show();
            dialog.dismiss();

            dialog.dismiss();
        });

        dialog.show();
    }

    /* ===================== ================= LOAD FILES ===================== ================= */

    protected void loadFiles(boolean recreate) {

        // Rebuilds files from currentDir. onResume, folder navigation and onBackPressed all call
        // it. Passing recreate true, or having no adapter attached, installs a new adapter;
        // otherwise the existing one is notified.
        files.clear();
        // Reset before listing, so a folder holding only subfolders hides the edit item. The
        // filter keeps every directory and, when acceptedExtensions is non-empty, only matching
        // files. listFiles returns null for an unreadable folder, which leaves files empty, and
        // hidden entries are skipped unless showHiddenFiles is set.
        hasRegularFiles = false;

// Create new filter instance
        ExtensionFilter filter =
                new ExtensionFilter(
                        acceptedExtensions
                );

// Prevent going beyond root external storage
        if (currentDir.getAbsolutePath()
                .length() <
                Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        .length()) {

// Step back to previous directory
            onBackPressed();
            // The check compares path lengths only. Going up from the storage root gives a shorter
            // path, so onBackPressed moves up again and re-enters here. This repeats until a
            // folder with no parent makes onBackPressed call finish(), so the activity closes
            // rather than listing anything above storage root.
            return;
        }

// List files and folders in current directory
        File[] entries =
                currentDir.listFiles(
                        filter
                );

// Check if entries exist
        if (entries != null &&
                entries.length > 0) {

// Iterate through all found files/folders
            for (File f : entries) {

// Skip hidden files unless enabled
                if (!f.isHidden() ||
                        showHiddenFiles) {

// Check if at least one regular file exists
                    if (f.isFile()) {
                        // Only files set this flag; folders alone leave it false. Once the loop
                        // ends, the list is sorted with directories first and then by
                        // case-insensitive name, and a folder named "0" is titled as internal
                        // storage.
                        hasRegularFiles = true;
                    }

// Add file/folder to the list
                    files.add(f);
                }
            }

// Sort files and folders using comparator
            Collections.sort(
                    files,
                    new FileNameComparator()
            );
        }

// Update action bar title
        if (currentDir.getName()
                .equals("0")) {

// If root internal storage show custom title
            setTitle(
                    getString(
                            R.string.strInternalStorage
                    )
            );

        } else {

// Otherwise use current folder name
            setTitle(
                    currentDir.getName()
            );
        }

// Check if adapter already exists
        if (listView.getAdapter() != null &&
                !recreate) {

// Update existing list
            adapter.notifyDataSetChanged();

        } else {

// Create new adapter
            adapter =
                    new FileListAdapter(
                            this,
                            files
                    );

// Set adapter to listview
            listView.setAdapter(
                    adapter
            );
        }

// Show empty message if no files found
        if (files.size() == 0) {

            // An empty list shows the no-files message. This also covers a folder whose entries
            // were all filtered out or hidden.
            noFilesText.setVisibility(
                    View.VISIBLE
            );

        } else {

            noFilesText.setVisibility(
                    View.GONE
            );
        }

// Control menu item visibility
        if (editMenuItem != null) {

// Show only if regular files exist
            if (hasRegularFiles) {
                // Before the menu exists editMenuItem is null and this block is skipped.
                // onCreateOptionsMenu applies the same hasRegularFiles rule when the menu is
                // built.
                editMenuItem.setVisible(true);
            } else {
                editMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Shown by MoveFilesTask when an external-storage move fails. Continue opens the system
     * folder-tree picker with request code 42, which onActivityResult matches. The persistable and
     * prefix grant flags let the chosen tree keep working later and cover its subfolders.
     */
    public void showWriteAccessDialog() {
        // Create new dialog
        Dialog dialog = new Dialog(this);

        // Remove title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set custom layout
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        // Resize dialog to full screen
        if (dialog.getWindow() != null) {
            // Copies the window's current attributes before overriding width and height, so other
            // attributes keep their values while the tutorial fills the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }

        // Get continue button
        LinearLayout btnContinue = dialog.findViewById(R.id.button1);

        // Handle button click
        btnContinue.setOnClickListener(v -> {

            // Open system folder picker
            Intent intent =
                    new Intent(
                            Intent.ACTION_OPEN_DOCUMENT_TREE
                    );

            // Add permission flags
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            );

            // Launch picker and wait for result
            startActivityForResult(intent, 42);

            // Close dialog
            dialog.dismiss();
        });

        // Show dialog
        dialog.show();
    }

    /**
     * Shows only when the interstitial placement is ready. The flag is set first, so the ready
     * callback does not show it again.
     */
    public void showInterstitial() {

        if (UnityAds.isReady("Interstitial_Android")) {

            interstitialShown = true;

            UnityAds.show(
                    this,
                    "Interstitial_Android"
            );
        }
    }

    /**
     * Handles only the tree picker result (code 42) with RESULT_OK. A cancelled picker does
     * nothing, and the selection stays as MoveFilesTask left it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Call parent handler
        super.onActivityResult(requestCode, resultCode, data);

        // Validate result
        if (resultCode == Activity.RESULT_OK && requestCode == 42) {

            // Stays false unless a tree was chosen, passed the check below, and hideViaTreeUri
            // reported success. Every other outcome shows the invalid-directory toast.
            boolean result = false;

            // Get selected directory URI
            Uri folderUri = data.getData();

            // Validate URI
            if (folderUri != null) {

                // Get permission flags
                final int takeFlags =
                        (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                // Persist permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Persists only the read and write bits the picker actually granted, so the
                    // saved tree stays usable after restarts. The tree is accepted only if it has
                    // a direct child named "Android"; only then is its URI saved and
                    // hideViaTreeUri run.
                    getContentResolver()
                            .takePersistableUriPermission(folderUri, takeFlags);
                }

                // Get documentfile reference
                DocumentFile tree =
                        DocumentFile.fromTreeUri(
                                this,
                                folderUri
                        );

                // Validate Android folder
                if (tree != null &&
                        tree.findFile("Android") != null) {

                    // Save URI
                    AppUtils.setStringPref(
                            this,
                            "pref_ext_uri_tree",
                            folderUri.toString()
                    );

                    // Complete the operation through the tree URI
                    result = hideViaTreeUri();
                }
            }

            // Show error if failed
            if (!result) {

                Toast.makeText(
                        this,
                        getString(
                                R.string.strInvalidDirectoryChosen
                        ),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Serves two roles, and the tasks and loadFiles call it as well as the back key. In selection
     * mode it clears the selection and restores the normal layout. Otherwise it moves currentDir
     * to the parent folder, or finishes at a directory without a parent.
     */
    @Override
    public void onBackPressed() {

        if (selectionMode) {
            selectedFiles.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);

            // The long-click listener is removed on entering selection mode. Reattaching it here
            // lets a later long press start selection mode again.
            listView.setOnItemLongClickListener(this);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(
                        R.mipmap.ic_arrow_back_white_24dp
                );
            }

            if (editMenuItem != null) {
                // Shown here without checking hasRegularFiles. The next loadFiles reapplies that
                // rule.
                editMenuItem.setVisible(true);
            }

        } else {

            // getParentFile returns null at the filesystem root. That is where navigation ends and
            // the activity finishes.
            if (currentDir.getParentFile() != null) {

                currentDir =
                        currentDir.getParentFile();
                loadFiles(false);

            } else {

                finish();
            }
        }
    }

    /**
     * Receives the three bottom-bar buttons, which are visible only in selection mode.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.layHide:

                // Initialize Unity Ads if not already initialized
                if (AppUtils.isNetworkAvailable(this) && !AppUtils.getBooleanPref(
                        this,
                        "pref_pro_app_purchased",
                        false
                ) && !unityInitialized) {

                    // Ads start lazily on the first hide tap for non-pro users with a network. The
                    // interstitial then appears through the ready callback, not from here.
                    unityInitialized = true;
                    initUnityAds();
                }

                // Move selected files
                moveSelectedFiles();
                break;

            case R.id.layDelete:

                // Show delete confirmation dialog
                confirmDelete();
                break;

            case R.id.layShare:

                // Share selected files
                shareSelected();
                break;
        }
    }

    /**
     * Files are not listed here: the first loadFiles call comes from onResume, after all extras
     * are read. The theme is applied before setContentView so the layout inflates with it. Extras
     * read: "file_path", "FOLDER_NAME", "show_hidden_files" and "accepted_file_extensions".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Apply dynamic app theme
        applyTheme();

        // Load main activity layout
        setContentView(R.layout.activity_file_picker);

        // Enable action bar back button
        if (getSupportActionBar() != null) {
            // The up arrow is handled in onOptionsItemSelected as android.R.id.home, which calls
            // onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set activity title
        setTitle(getString(R.string.strSelectFiles));

        // Set default directory path
        currentDir = Environment.getExternalStorageDirectory();

        // Initialize database helper
        hiddenDb = new DatabaseHelper(this);

        // Initialize views
        noFilesText = (TextView) findViewById(R.id.textViewNoFilesFound);
        selectionLabel = (TextView) findViewById(R.id.textViewSelectImages);

        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        // Initialize adapter and listview
        adapter = new FileListAdapter(this, files);

        // This adapter is replaced further down before the first listing, and both wrap the same
        // files list.
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);

        // Set default allowed extensions
        acceptedExtensions = new String[0];

        // Get folder path from intent
        if (getIntent().hasExtra("file_path")) {

            // A null path keeps the storage root set above.
            String dir = getIntent().getStringExtra("file_path");

            if (dir != null) {
                currentDir = new File(dir);
            }
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
        }

        // Check hidden file visibility
        if (getIntent().hasExtra("show_hidden_files")) {

            showHiddenFiles =
                    getIntent().getBooleanExtra(
                            "show_hidden_files",
                            false
                    );
        }

        // Get accepted extensions
        if (getIntent().hasExtra("accepted_file_extensions")) {

            ArrayList<String> extensions =
                    getIntent()
                            .getStringArrayListExtra(
                                    "accepted_file_extensions"
                            );

            if (extensions != null) {

                // A null list keeps the empty array, which accepts every file.
                acceptedExtensions =
                        extensions.toArray(new String[0]);
            }
        }

        // List item click listener
        listView.setOnItemClickListener((parent, view, position, id) -> {

            // In selection mode only files toggle, and taps on folders are ignored. Outside it, a
            // folder is opened and a file opens the action dialog. The label uses the same
            // "(selected/total)" format as toggleSelection, counting folders in the total.
            File selectedFile = files.get(position);

            // Handle selection mode
            if (selectionMode) {

                if (selectedFile.isFile()) {

                    // Select or unselect file
                    if (selectedFiles.contains(selectedFile)) {
                        selectedFiles.remove(selectedFile);
                    } else {
                        selectedFiles.add(selectedFile);
                    }

                    adapter.notifyDataSetChanged();

                    // Update selection text
                    String selectionText =
                            getString(R.string.strSelectFiles)
                                    + " (" +
                                    selectedFiles.size()
                                    + "/" +
                                    files.size() + ")";

                    selectionLabel.setText(selectionText);
                }
            }

            // Navigate into folder
            else if (selectedFile.isDirectory()) {

                // loadFiles(true) installs a fresh adapter, so the new folder's list starts at the
                // top.
                currentDir = selectedFile;
                loadFiles(true);
            }

            // Open file options dialog
            else {

                showFileDialog(position);
            }
        });

        // Long press selection mode
        listView.setOnItemLongClickListener(this);

        // Re-initialize adapter and attach
        adapter = new FileListAdapter(this, files);
        listView.setAdapter(adapter);

        // Initialize top selection toolbar
        topLayout = (LinearLayout) findViewById(R.id.layTop);
        // The top and bottom bars stay hidden until selection mode starts, from a long press or
        // the edit menu item.
        topLayout.setVisibility(View.GONE);

        // Initialize bottom action buttons
        bottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);

        // Set app color
        accentColor =
                AppUtils.getIntPref(
                        this,
                        "pref_selected_app_color",
                        ContextCompat.getColor(this, R.color.colorPrimary)
                );

        // Apply theme color
        bottomMenu.setBackgroundColor(accentColor);

        // Hide bottom menu initially
        bottomMenu.setVisibility(View.GONE);

        // Button click listeners
        LinearLayout hideBtn = findViewById(R.id.layHide);
        LinearLayout deleteBtn = findViewById(R.id.layDelete);
        LinearLayout shareBtn = findViewById(R.id.layShare);

        // All three buttons share onClick, which switches on the view id.
        hideBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);

        // Rebind selection views
        selectionLabel = (TextView) findViewById(R.id.textViewSelectImages);

        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        ImageView hideImage = (ImageView) findViewById(R.id.imageViewHide);
        ImageView deleteImage = (ImageView) findViewById(R.id.imageViewDelete);
        ImageView shareImage = (ImageView) findViewById(R.id.imageViewShare);

        // White icon tint
        hideImage.setColorFilter(Color.WHITE);
        deleteImage.setColorFilter(Color.WHITE);
        shareImage.setColorFilter(Color.WHITE);

        // Select / unselect all files
        selectAllIcon.setOnClickListener(v -> {

            // Tapping when every entry is selected clears the selection. Otherwise every entry in
            // files is selected, folders included. For example, with 2 of 5 selected one tap gives
            // "(5/5)" and a second tap gives "(0/5)".
            if (selectedFiles.size() == files.size()) {

                selectedFiles = new ArrayList<>();
                selectAllIcon.setImageResource(R.drawable.ic_uncheck);

            } else {

                selectedFiles = new ArrayList<>();
                selectedFiles.addAll(files);
                selectAllIcon.setImageResource(R.drawable.ic_check);
            }

            // Update selection text
            String selectionText =
                    getString(R.string.strSelectFiles)
                            + " (" +
                            selectedFiles.size()
                            + "/" +
                            files.size() + ")";

            selectionLabel.setText(selectionText);

            adapter.notifyDataSetChanged();
        });

        // Set hide icon
        hideImage.setImageResource(R.drawable.ic_lock);

        // Initialize Unity Ads banner
        if (AppUtils.isNetworkAvailable(this) && !AppUtils.getBooleanPref(
                this,
                "pref_pro_app_purchased",
                false
        )) {

            // The banner and its container are set up only for non-pro users with a network.
            // adLayout stays null otherwise, and BannerListener, its only other user, is attached
            // only here.
            adLayout = findViewById(R.id.mAdViewUnity);

            // This initialize call passes no listener. The interstitial listener is added
            // separately by initUnityAds when hide is tapped.
            UnityAds.initialize(
                    this,
                    "YOUR_UNITY_GAME_ID",
                    null,
                    false,
                    true
            );

            BannerListener listener =
                    new BannerListener();

            BannerView bottomBanner =
                    new BannerView(
                            this,
                            "Banner_Android",
                            new UnityBannerSize(320, 50)
                    );

            bottomBanner.setListener(listener);
            // The banner starts loading before it is added to the container. BannerListener shows
            // or hides the container depending on the load result.
            bottomBanner.load();
            adLayout.addView(bottomBanner);
        }
    }

    /**
     * The first menu item is taken as the edit action. The second check overrides the first, so
     * visibility follows hasRegularFiles, which covers a menu built after loadFiles ran while
     * editMenuItem was still null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit, menu);
        editMenuItem = menu.getItem(0);

        // Hide edit button if no files
        if (files.size() == 0) {
            editMenuItem.setVisible(false);
        } else {
            editMenuItem.setVisible(true);
        }

        // Show edit only if regular files exist
        if (hasRegularFiles) {
            editMenuItem.setVisible(true);
        } else {
            editMenuItem.setVisible(false);
        }

        return true;
    }

    /**
     * Outside selection mode, a long press on a file starts selection mode and selects that file;
     * a long press on a folder does nothing. Returning true consumes the event, so no regular
     * click follows.
     */
    @Override
    public boolean onItemLongClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {

        // Disable selection mode
        if (selectionMode) {

            selectionMode = false;
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);

        } else {

            // Allow selection only for files
            if (files.get(position).isFile()) {

                // Enable selection mode
                selectionMode = true;
                bottomMenu.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);

                // Detached while selecting, so long presses are ignored until onBackPressed
                // reattaches it.
                listView.setOnItemLongClickListener(null);

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                }

                if (editMenuItem != null) {
                    editMenuItem.setVisible(false);
                }

                // Marks the pressed file and updates the label and select-all icon.
                toggleSelection(position);
            }
        }

        return true;
    }

    /**
     * Home goes through onBackPressed, so it leaves selection mode or moves up a folder. Edit
     * starts selection mode without selecting anything.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                return true;

            case R.id.action_edit:

                if (!selectionMode) {

                    // Enable selection mode
                    selectionMode = true;
                    bottomMenu.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    listView.setOnItemLongClickListener(null);

                    if (getSupportActionBar() != null) {

                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    }

                    if (editMenuItem != null) {

                        editMenuItem.setVisible(false);
                    }

                    // Update selection title
                    String selectionText =
                            getString(R.string.strSelectFiles)
                                    + " (" +
                                    selectedFiles.size()
                                    + "/" +
                                    files.size() + ")";

                    selectionLabel.setText(selectionText);

                    // Reset select all icon
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }

                // The edit action is consumed even when selection mode is already on, in which
                // case nothing changes.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the listing every time the activity returns to the foreground, for example after
     * viewing a file in another app. Both tasks call it directly to refresh after their work.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Reload files
        loadFiles(false);
    }

    /* ===================== MOVE TASK ===================== */
    private class MoveFilesTask extends
            AsyncTask<String, String, Boolean> {

        /**
         * Byte totals feed the progress dialog, and timeRef limits copy-loop updates to one per
         * half second. sdCardDir is set only when the storage mode is external and a tree URI has
         * been saved.
         */
        long totalSize = 0, transferredSize = 0;
        long timeRef = 0;
        Dialog dialog;
        TextView titleText, sizeText, countText;
        DonutProgress donutProgress;
        DocumentFile sdCardDir = null;

        /**
         * Walks selectedFiles by index on the background thread. The returned value is the outcome
         * of the last file only, and onPostExecute uses it to decide whether tree access is
         * needed.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean value = false;

            for (int i = 0; i < selectedFiles.size(); i++) {
                File sourceFile = selectedFiles.get(i);
                String fileName = AppUtils.getFileName(sourceFile.getAbsolutePath());
                String storagePath = "";

                // The internal branch publishes progress before the rename, so the counter
                // advances even if the rename then fails. renameTo moves the file without copying
                // its bytes.
                if (storageMode == 0) {
                    transferredSize = transferredSize + sourceFile.length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(transferredSize));
                    String internalPath = Environment.getExternalStorageDirectory()
                            + "/.clockplus/.clockplus_DoNotDelete/.file";
                    storagePath = internalPath + "/" + fileName;
                    value = sourceFile.renameTo(new File(storagePath));
                } else if (storageMode == 1) {
                    // The external branch tries a plain rename first and falls back to a byte copy
                    // when it fails.
                    storagePath = AppUtils.getStringPref(Activity_File_Picker.this, "pref_ext_storage_path", "") + "/" + fileName;
                    value = sourceFile.renameTo(new File(storagePath));

                    if (value) {
                        transferredSize = transferredSize + sourceFile.length();
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(transferredSize));
                    } else {
                        try (InputStream in = new FileInputStream(sourceFile);
                             OutputStream out = new FileOutputStream(storagePath)) {
                            String[] publishArgs = new String[3];
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = in.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                                transferredSize = transferredSize + length;
                                long time = System.currentTimeMillis();
                                // timeRef starts at 0, so the first chunk always publishes. For
                                // example, with chunks at 0, 200 and 600 ms after a publish, the
                                // first and third publish and the 200 ms chunk is skipped.
                                if (time - timeRef > 500) {
                                    timeRef = time;
                                    publishArgs[0] = String.valueOf(i + 1);
                                    publishArgs[1] = String.valueOf(totalSize);
                                    publishArgs[2] = String.valueOf(transferredSize);
                                    publishProgress(publishArgs);
                                }
                            }
                            in.close();
                            out.close();
                            // The original is removed only after the whole copy was written.
                            value = sourceFile.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An unfinished copy keeps the original, so the file counts as failed.
                            continue;
                        }
                        // Runs when the copy finished but the original could not be deleted. It
                        // retries removal of the original through the saved document tree. With
                        // no stored tree URI, sdCardDir is null and the file counts as failed.
                        if (!value && sdCardDir != null) {
                            DocumentFile fileToBeDeleted = sdCardDir.findFile(AppUtils.getFileName(sourceFile.getAbsolutePath()));
                            if (fileToBeDeleted != null) {
                                value = fileToBeDeleted.delete();
                            }
                        }
                    }
                } else {
                    value = false;
                }

                // A successful file is dropped from the media store and recorded with its old and
                // new paths, the folder name, the "Files" category and 0.
                if (value) {
                    AppUtils.removeFromMediaStore(Activity_File_Picker.this, sourceFile.getAbsolutePath());
                    hiddenDb.addHiddenFile(sourceFile.getAbsolutePath(), storagePath, folderName, "Files", 0);
                    // files is the adapter's backing list, so it is changed on the UI thread.
                    runOnUiThread(() -> {
                        files.remove(sourceFile);
                        adapter.notifyDataSetChanged();
                    });
                }
            }
            return value;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Sync starts whatever the outcome.
            AppUtils.startSync(Activity_File_Picker.this, false);
            // For external storage with a false result, selectedFiles is left untouched. This lets
            // onActivityResult retry the same files through hideViaTreeUri once the user grants
            // tree access.
            if (storageMode == 1 && !result) {
                showWriteAccessDialog();
            } else {
                selectedFiles = new ArrayList<>();
                // Reloads the folder so moved files disappear, then leaves selection mode unless a
                // single-file dialog started the move.
                onResume();

                if (!skipBackPress) {
                    onBackPressed();
                }
                skipBackPress = false;
            }
            // The progress dialog closes in both branches. In the failure branch the tree-access
            // dialog is already showing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * values holds the file number, total bytes and transferred bytes, as decimal strings. The
         * percent is transferred*100/total, so 3 MB of 12 MB gives 25. A zero total makes the
         * division throw, which the catch absorbs, and the dialog keeps its previous text.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String fileNo = values[0];
                String totalSize = AppUtils.formatFileSize(Long.parseLong(values[1]));
                String transferredSize = AppUtils.formatFileSize(Long.parseLong(values[2]));
                long progress = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);
                donutProgress.setProgress((int) progress);
                sizeText.setText(transferredSize.concat("/").concat(totalSize));
                countText.setText(fileNo.concat("/").concat(String.valueOf(selectedFiles.size())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread before doInBackground. Sizes are summed up front for the progress
         * ring, and storageMode and sdCardDir are fixed here so the background loop and
         * onPostExecute see the same values.
         */
        @Override
        protected void onPreExecute() {
            dialog = new Dialog(Activity_File_Picker.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_progress_dialog_custom);
            dialog.setCancelable(false);
            donutProgress = (DonutProgress) dialog.findViewById(R.id.donut_progress);
            titleText = (TextView) dialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.strDecrypting));
            sizeText = (TextView) dialog.findViewById(R.id.textViewSubText);
            countText = (TextView) dialog.findViewById(R.id.textViewNumberOfFiles);

            totalSize = 0;
            for (int i = 0; i < selectedFiles.size(); i++) {
                totalSize = totalSize + selectedFiles.get(i).length();
            }

            donutProgress.setMax(100);
            sizeText.setText("0/".concat(AppUtils.formatFileSize(totalSize)));
            countText.setText("1".concat("/").concat(String.valueOf(selectedFiles.size())));
            donutProgress.setProgress(0);
            dialog.show();

            storageMode = AppUtils.getStorageType(Activity_File_Picker.this, currentDir.getAbsolutePath());
            String rootUriPath = AppUtils.getStringPref(Activity_File_Picker.this, "pref_ext_uri_tree", "");
            if (storageMode == 1 && !rootUriPath.equals("")) {
                sdCardDir = AppUtils.getDocumentFile(currentDir.getAbsolutePath(), Activity_File_Picker.this);
            }
        }
    }

    /* ===================== ADAPTER ===================== */

    class FileListAdapter extends BaseAdapter {

        /**
         * The same list object as files, which is why getView can check selection with
         * files.get(position).
         */
        ArrayList<File> items;

        FileListAdapter(
                Context context,
                ArrayList<File> items
        ) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id. Ids change whenever the list is reloaded or
            // re-sorted.
            return position;
        }

        /**
         * Builds and returns the view for a file/folder item
         * based on its type (folder, image, video, or other)
         *
         * @param position    Item position in the list
         * @param convertView Reused view (if available)
         * @param parent      Parent ViewGroup
         */

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent
        ) {

            // The holder pattern caches the row's views in the view tag. Inflation and lookups
            // happen only for new rows, and recycled rows reuse them.
            final ViewHolder holder;

            /* ===================== View recycling ===================== */

            if (convertView == null) {

                // Inflate item layout
                convertView = getLayoutInflater().inflate(R.layout.plus_activity_files_hidden_list_items, parent, false);

                holder = new ViewHolder();

                // Find views inside item layout
                holder.name = convertView.findViewById(R.id.textViewFolderName);
                holder.thumbnail = convertView.findViewById(R.id.imageViewCoverImage);
                holder.container = convertView.findViewById(R.id.layMain);
                holder.checkBox = convertView.findViewById(R.id.checkBox1);

                // Store holder
                convertView.setTag(holder);

            } else {

                // Reuse existing holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Apply accent color
            holder.thumbnail.setColorFilter(accentColor);

            // Get current file/folder
            File currentFile = items.get(position);

            // Set file name
            holder.name.setText(currentFile.getName());

            /* ===================== FOLDER ===================== */

            if (currentFile.isDirectory()) {

                // Each row first gets the accent tint and a folder or file icon. The image and
                // video branches replace the icon and clear the tint, and a recycled row may carry
                // a cleared filter or an old thumbnail, so both are set again on every bind.
                holder.thumbnail.setImageResource(R.drawable.ic_file_folder);
            } else {
                holder.thumbnail.setImageResource(R.drawable.ic_file_file);

            }

            /* ===================== IMAGE ===================== */

            if (AppUtils.isImageFile(currentFile.getAbsolutePath())) {

                try {

                    // Picasso loads a 256x256 center-cropped thumbnail and falls back to the
                    // placeholder on error.
                    String imagePath = currentFile.getAbsolutePath();

                    if (!imagePath.equals("")) {

                        // Load image using Picasso
                        RequestCreator request =
                                Picasso.get()
                                        .load(new File(imagePath));

                        // Resize image
                        request.resize(256, 256);

                        // Use placeholder image
                        request.error(
                                R.drawable.ic_image_placeholder
                        );

                        // Picasso's centerCrop requires a prior resize, which is why resize comes
                        // first.
                        request.centerCrop();

                        // Load into imageview
                        request.into(
                                holder.thumbnail
                        );

                        // Remove accent tint
                        holder.thumbnail.clearColorFilter();

                    } else {

                        // Set default image icon
                        holder.thumbnail.setImageResource(R.drawable.ic_image_placeholder);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            /* ===================== VIDEO ===================== */

            else if (AppUtils.isVideoFile(currentFile.getAbsolutePath())) {

                try {

                    // Glide decodes a preview frame from the video file, showing the video
                    // placeholder while it loads and if it fails.
                    String videoPath = currentFile.getAbsolutePath();

                    // Load video thumbnail using Glide
                    RequestBuilder<Drawable> request =

                            Glide
                                    .with(Activity_File_Picker.this)
                                    .load(new File(videoPath))
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_video_placeholder)
                                    .error(R.drawable.ic_video_placeholder);

                    request.into(
                            holder.thumbnail
                    );

                    // Remove accent tint
                    holder.thumbnail.clearColorFilter();

                } catch (Exception e) {

                    // Set default video icon
                    holder.thumbnail.setImageResource(R.drawable.ic_video_placeholder);

                    e.printStackTrace();
                }
            }

            /* ===================== AUDIO ===================== */

            else if (AppUtils.isAudioFile(currentFile.getAbsolutePath())) {

                // Set default audio icon
                holder.thumbnail.setImageResource(R.drawable.ic_file_audio);

            }

            /* ===================== SELECTION STATE ===================== */

            if (selectedFiles.contains(
                    files.get(position)
            )) {

                // Highlight selected item
                holder.container.setBackgroundColor(Color.parseColor("#4D0097A7"));

                // Show checkbox
                holder.checkBox.setVisibility(View.VISIBLE);

            } else {

                // Remove highlight
                holder.container.setBackgroundColor(Color.TRANSPARENT);

                // Hide checkbox
                holder.checkBox.setVisibility(View.GONE);
            }

            // Selected rows get a highlight and a visible check mark, and others are cleared. Both
            // branches set both properties, so a recycled row never keeps the previous row's
            // selection look.
            return convertView;
        }

        /**
         * Holds views for each list item
         */

        class ViewHolder {

            /**
             * Cached child views of a single row, filled once per inflated view.
             */
            TextView name;
            ImageView thumbnail;
            LinearLayout container;
            ImageView checkBox;
        }
    }

    /* ===================== ================= FILTERS ===================== ================= */

    private static class FileNameComparator
            implements Comparator<File> {

        /**
         * Directories sort before files, and otherwise names compare ignoring case. For example, a
         * folder "Zoo" and files "apple.txt" and "Banana.jpg" sort as Zoo, apple.txt, Banana.jpg.
         * Equal references return 0 at once.
         */
        @Override
        public int compare(File a, File b) {
            if (a == b) {
                return 0;
            } else if (a.isDirectory() &&
                    b.isFile()) {
                return -1;
            } else if (a.isFile() &&
                    b.isDirectory()) {
                return 1;
            } else {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        }
    }

    private static class ExtensionFilter
            implements FilenameFilter {

        private String[] allowedExt;

        ExtensionFilter(String[] allowedExt) {
            this.allowedExt = allowedExt;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Directories always pass so the user can keep browsing. The suffix match is
            // case-sensitive, so ".jpg" accepts "a.jpg" but not "a.JPG", and a null or empty list
            // accepts every file.
            File selected = new File(dir, name);
            if (selected.isDirectory()) {
                return true;
            } else if (
                    allowedExt != null &&
                            allowedExt.length > 0
            ) {
                for (String ext : allowedExt) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Deletes the selected files outright. Nothing is added to the hidden-files database, and the
     * progress dialog shows no per-file progress.
     */
    private class DeleteFilesTask
            extends AsyncTask<String, String, Boolean> {

        ProgressDialog dialog;

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;

            for (int i = 0;
                 i < selectedFiles.size();
                 i++) {

                // The result holds the last file's outcome, and onPostExecute does not read it.
                // Each file that is deleted is also removed from the media store.
                result =
                        selectedFiles
                                .get(i)
                                .delete();

                if (result) {

                    AppUtils.removeFromMediaStore(
                            Activity_File_Picker.this,
                            selectedFiles
                                    .get(i)
                                    .getAbsolutePath()
                    );
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (dialog != null &&
                    dialog.isShowing()) {

                dialog.dismiss();
            }

            // Clears the selection and reloads the folder. It then leaves selection mode, unless
            // the single-file dialog started the delete.
            selectedFiles = new ArrayList<>();
            onResume();

            if (!skipBackPress) {
                onBackPressed();
            }

            skipBackPress = false;
        }

        @Override
        protected void onPreExecute() {

            // Non-cancelable, so the user cannot interact with the list until onPostExecute
            // dismisses it.
            dialog =
                    new ProgressDialog(
                            Activity_File_Picker.this
                    );

            // Set dialog title
            dialog.setTitle(getString(R.string.strDeleting));

            // Set dialog message
            dialog.setMessage(getString(R.string.strPleaseWait));

            // Prevent outside cancel
            dialog.setCancelable(false);

            // Show dialog
            dialog.show();
        }
    }
}
