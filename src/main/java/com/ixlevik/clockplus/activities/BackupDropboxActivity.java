/*
 * Lets the user sign in to Dropbox, see the backup files stored there, set the automatic and
 * Wi-Fi-only backup switches, and download, delete or restore those files. A tap on the login
 * button asks for storage permission, then starts Dropbox OAuth. When the user returns, onResume
 * picks up the token, saves it, builds dropboxSession and calls updateLoginUi, which starts
 * LoadBackupsTask to fill backupFiles and latestBackup for the list adapter. The list's
 * multi-choice mode collects selectedFiles for the download and delete tasks, while the restore
 * task uses latestBackup and backupFiles. Every Dropbox task needs dropboxSession to be built
 * first.
 */
package com.ixlevik.clockplus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dropbox.core.v2.files.Metadata;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.backup.BackupToCloudService;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Stored backup names hold a file path with "/" written as "><><" and, for images and videos, an
 * extra trailing "jpg" or "mp4". The adapter and the delete, download and restore tasks each undo
 * this encoding on their own.
 */
public class BackupDropboxActivity extends AppCompatActivity {

    /**
     * Used both to start OAuth and as the client identifier of the Dropbox request config.
     */
    public static String dropboxAppKey = "YOUR_DROPBOX_APP_KEY";
    /**
     * Preference key under which the OAuth access token is saved. An empty string there means no
     * saved login, which onResume treats as logged out unless a fresh OAuth token is available.
     */
    public static String accessTokenPrefKey = "PREF_DROPBOX_ACCESS_TOKEN";
    // Read by BackupToCloudService: the client identifier, and the key of the stored access token.
    public static String DROPBOX_CLIENT_NAME = dropboxAppKey;
    /**
     * Holds the same key string as accessTokenPrefKey, so the token this activity saves is the one
     * the service reads.
     */
    public static String PREF_DROPBOX_ACCESS_TOKEN = "PREF_DROPBOX_ACCESS_TOKEN";

    private SwitchCompat switchWiFi;
    private SwitchCompat switchAutoBackup;

    private LinearLayout layoutEmailId;
    private LinearLayout layoutWiFi;
    private LinearLayout layoutAutoBackup;
    private LinearLayout layoutRestore;
    private ListView backupListView;
    private TextView emailView;
    private TextView loginMessageView;
    private Button loginButton;
    private MenuItem syncItem;
    private MenuItem logoutItem;
    private DatabaseHelper dbHelper;
    /**
     * Database backup entry found by LoadBackupsTask. It is kept out of backupFiles, and the
     * restore task copies it over the local database. It is only replaced when a later listing
     * finds a matching entry and is never cleared.
     */
    private FileMetadata latestBackup;
    private RelativeLayout adContainer;
    /**
     * Set by the action-mode callback before a download or delete task starts, so that the task's
     * onPostExecute can close the selection mode once it finishes.
     */
    private ActionMode actionMode;

    /**
     * Entries shown in the list, in the order Dropbox returned them; positions in the adapter and
     * in the multi-choice callback index straight into this list.
     */
    private List<Metadata> backupFiles = new ArrayList<>();
    /**
     * Entries the user has checked in selection mode; BackupListModeCallback fills and empties it,
     * and the download and delete tasks read it.
     */
    private List<Metadata> selectedFiles = new ArrayList<>();

    /**
     * Mirrors the last state passed to updateLoginUi, so onCreateOptionsMenu can set menu
     * visibility when the menu is built after login has been decided.
     */
    private boolean isLoggedIn = false;
    /**
     * Null until a token is available, and null again after logout, which is how onResume decides
     * to show the logged-out view.
     */
    private DbxClientV2 dropboxSession;
    /**
     * Rows are built straight from backupFiles by position; getItem and getItemId are not used by
     * the code here.
     */
    private BaseAdapter listAdapter  = new BaseAdapter() {
        @Override
        public int getCount() {
            return backupFiles.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no recycled state
            // carries over between rows.
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_backup_list_items, parent, false);
            TextView note = rowView.findViewById(R.id.textViewNote);
            TextView timeStamp = rowView.findViewById(R.id.textViewTimeStamp);
            ImageView thumb = rowView.findViewById(R.id.imageViewThumb);
            ImageView ivCloud = rowView.findViewById(R.id.imageViewCloud);
            ivCloud.setColorFilter(ContextCompat.getColor(BackupDropboxActivity.this, R.color.textColorGrey));
            ivCloud.setVisibility(View.GONE);

            // Checked rows get a translucent grey background; notifyDataSetChanged from the
            // selection callback redraws the rows when this changes.
            if(selectedFiles.contains(backupFiles.get(position))) {
                rowView.setBackgroundColor(Color.parseColor("#21212121"));
            }else{
                rowView.setBackgroundColor(ContextCompat.getColor(BackupDropboxActivity.this, R.color.textColorWhite));
            }

            // Decodes the name back to a path: e.g. "dcim><><clipmp4" becomes "dcim/clipmp4", the
            // suffix strip below turns it into "dcim/clip", and the row shows only "clip".
            String text = backupFiles.get(position).getName().replace("><><", "/");

            // the stored file name carries an extra 3-letter suffix ('jpg' or 'mp4'),
            // remove it to get the actual file name
            if(text.endsWith("jpg") || text.endsWith("mp4")) {
                text = text.substring(0, text.length() - 3);
            }


            // The File is used only to take the last path segment for display; nothing is read
            // from disk.
            File backupFile = new File(text);
            note.setText(backupFile.getName());

            // show the timestamp details of the backup
            FileMetadata backup = (FileMetadata) backupFiles.get(position);
            // Each entry is cast to FileMetadata, so every listed entry is expected to be a file;
            // the time shown is its server modification time.
            timeStamp.setText(formatTimestamp(backup.getServerModified().getTime()));


            // Rows get the grey image icon by default, and only names ending in "mp4" switch to
            // the video icon; no real thumbnail is loaded.
            int icon = R.drawable.ic_image_grey;

            try {
                String fileUri = backup.getName();
                if(fileUri.endsWith("mp4")) {
                    icon = R.drawable.ic_video_grey;
                    thumb.setImageResource(icon);
                } else {
                    thumb.setImageResource(icon);
                }
            } catch (Exception eThumb) {
                eThumb.printStackTrace();
            }

            return rowView;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that it takes effect when the layout is
        // inflated.
        applySelectedTheme();
        AppUtils.setupActivity(this);

        setContentView(R.layout.activity_backup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.strCloudBackup));
        }

        // Allow network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts every main-thread check, including disk reads and writes, not only
        // network access.
        StrictMode.setThreadPolicy(policy);

        ImageView mainIcon = findViewById(R.id.imageViewMainIcon);

        // setting Backup Icon
        mainIcon.setImageResource(R.drawable.ic_dropbox);

        backupListView = findViewById(R.id.listView1);

        // Long-pressing a row enters a contextual action mode in which several rows can be
        // checked; the callback tracks those choices.
        backupListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        backupListView.setMultiChoiceModeListener(new BackupListModeCallback());

        dbHelper = new DatabaseHelper(this);

        emailView = findViewById(R.id.textViewEmailID);
        loginMessageView = findViewById(R.id.textViewLogin);

        loginButton = findViewById(R.id.btnLogin);
        // The button takes the user's chosen app colour, falling back to the primary colour when
        // none is stored.
        int btnColor = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        loginButton.setBackgroundColor(btnColor);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission comes first: login goes on to OAuth only once storage writes are
                // allowed, since downloads and restores write to external storage.
                requestStoragePermission();
            }
        });

        // Email ID Layout
        layoutEmailId = findViewById(R.id.layEmailID);

        layoutAutoBackup = findViewById(R.id.layAutoBackup);
        layoutWiFi = findViewById(R.id.layWiFi);

        switchAutoBackup =  findViewById(R.id.switchAutoBackup);
        switchWiFi =  findViewById(R.id.switchWiFi);

        // Each switch writes straight to its preference on every change, including when
        // updateLoginUi sets it from the stored value.
        switchAutoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            // Called when the checked state of a compound button has changed.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setBooleanPref(BackupDropboxActivity.this, "pref_dropbox_auto_backup", isChecked);
            }
        });
        switchWiFi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            // Called when the checked state of a compound button has changed.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setBooleanPref(BackupDropboxActivity.this, "pref_dropbox_only_on_wifi", isChecked);
            }
        });

        // Restore asks for confirmation first, because it overwrites the local database and
        // rewrites each backed-up file at its decoded path.
        layoutRestore = findViewById(R.id.layRestore);
        layoutRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(BackupDropboxActivity.this);
                builder.setTitle(getString(R.string.strAlert));
                builder.setMessage(getString(R.string.strReplaceExpenseRecords));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Runs with whatever latestBackup and backupFiles the last listing left;
                        // with no latestBackup the task ends without restoring anything.
                        new RestoreDatabaseTask().execute();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });

                builder.show();
            }
        });

        // code to show unity ads banner
        // only if the pro version has not been purchased
        if(!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
            // Assigned only here, and the banner listener that uses it is also registered only in
            // this branch.
            adContainer = findViewById(R.id.mAdViewUnity);
            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);
            BannerView.IListener bannerListener = new BannerAdListener();
            // A 320 by 50 banner for the placement named "Banner_Android". It is added to the
            // container right away, and its listener shows or hides the container once loading
            // ends.
            BannerView bottomBanner = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            bottomBanner.setListener(bannerListener);
            bottomBanner.load();

            adContainer.addView(bottomBanner);
        }

        }

    /**
     * On Android 6.0 and later, storage permission is asked for at run time; older versions grant
     * it at install, so OAuth starts at once.
     */
    private void requestStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check if we have write permission
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 must match the value checked in onRequestPermissionsResult, or
                // the grant result is ignored.
                int REQUEST_WRITE_STORAGE_PERMISSION = 101;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_PERMISSION);
            } else {
                startDropboxAuth();
            }
        } else {
            startDropboxAuth();
        }
    }

    /**
     * Auth opens the Dropbox sign-in flow outside this activity, and onResume picks up the token
     * when the user comes back. When offline, only a toast is shown.
     */
    private void startDropboxAuth() {

        if(AppUtils.isNetworkAvailable(this)) {
            Auth.startOAuth2Authentication(this, dropboxAppKey);
        } else {
            AppUtils.showToast(this, getResources().getString(R.string.strInterConnOffline));
        }
    }

    /**
     * Formats epoch milliseconds in the device's default time zone; e.g. 90061000 read in UTC
     * gives "02/01/1970 01:01:01". A new formatter is built on each call.
     */
    private String formatTimestamp(long timestamp) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        final Date date = new Date(timestamp);
        return sdf.format(date);
    }

    /**
     * Builds the client only once: a later call with another token keeps the existing client until
     * logout sets dropboxSession back to null. Requests go through OkHttp3 with its default
     * client, and the app key serves as the client identifier.
     */
    private void initDropboxSession(String accessToken) {

        if (dropboxSession == null) {
            DbxRequestConfig.Builder clientBuilder = DbxRequestConfig.newBuilder(dropboxAppKey);
            clientBuilder.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()));
            DbxRequestConfig clientConfig = clientBuilder.build();
            dropboxSession = new DbxClientV2(clientConfig, accessToken);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backup, menu);

        // The menu can be built before or after onResume decides login, so visibility is set here
        // from isLoggedIn and again in updateLoginUi.
        syncItem = menu.findItem(R.id.action_sync);
        logoutItem = menu.findItem(R.id.action_logout);

        if(isLoggedIn) {
            syncItem.setVisible(true);
            logoutItem.setVisible(true);
        } else {
            syncItem.setVisible(false);
            logoutItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.strAreYouSureYouWantToLogout));
                builder.setPositiveButton(getString(R.string.strLogout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Logging out only drops the client and clears the saved token and email.
                        // Nothing is revoked on the Dropbox side, and the backups stay there.
                        dropboxSession = null;

                        AppUtils.setStringPref(BackupDropboxActivity.this, accessTokenPrefKey, "");
                        AppUtils.setStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", "");

                        updateLoginUi(false);
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
                return true;

            case R.id.action_sync:
                // Sync is handed to AppUtils.startSync; this screen does not reload its list
                // afterwards.
                AppUtils.startSync(this, true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Must equal the request code used in requestStoragePermission. Only a granted first
        // result goes on to OAuth, and an empty result array counts as denied.
        final int REQUEST_WRITE_STORAGE_PERMISSION = 101;

        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDropboxAuth();
            } else {
                Toast.makeText(this, getString(R.string.strWriteExternalStoragePermissionIsNecessaryForApp), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When offline, the method returns before touching the token or the views, so the screen
        // keeps whatever login state it last showed.
        if(!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, getResources().getString(R.string.strInterConnOffline));
            return;
        }

        // check for a saved access token
        String accessToken = AppUtils.getStringPref(this, accessTokenPrefKey, "");
        // An empty stored token means no saved login. In that case a token from a just-finished
        // OAuth flow, if any, is saved so later visits skip the login.
        if (accessToken.equals("")) {

            // otherwise take the token from the OAuth login
            accessToken = Auth.getOAuth2Token();
            // Auth.getOAuth2Token returns null when no OAuth flow has completed, so a null here
            // leaves the user logged out.
            if (accessToken != null) {
                AppUtils.setStringPref(this, accessTokenPrefKey, accessToken);
            }

        } else {
            // load the saved access token
            accessToken = AppUtils.getStringPref(this, accessTokenPrefKey, "");
        }

        // A client is built only when none exists, so returning to the screen reuses the current
        // session.
        if (accessToken != null && dropboxSession == null) {
                initDropboxSession(accessToken);
        }

        // The client, not the token, decides the view: with a null token no client is built, and
        // the logged-out view is shown.
        if (dropboxSession != null) {
            updateLoginUi(true);
        } else {
            updateLoginUi(false);
        }
    }

    /**
     * Switches the screen between its two states by showing or hiding the email, settings and
     * restore rows and the sync and logout menu items. When logged in, it also starts
     * LoadBackupsTask on the empty path, which the Dropbox API treats as the root folder.
     */
    private void updateLoginUi(boolean isLoggedIn) {

        this.isLoggedIn = isLoggedIn;

        if(isLoggedIn) {

            // Fetch the Dropbox Email ID if it is not saved yet,
            // otherwise display it on screen
            if (AppUtils.getStringPref(this, "pref_dropbox_email_id", "").equals("")) {
                // The email task saves the address and then shows it; later visits read it from
                // preferences without a network call.
                new FetchEmailTask().execute();
            } else {
                emailView.setText(AppUtils.getStringPref(this, "pref_dropbox_email_id", "'"));
            }

            // initialize automatic and wifi switches for backups according to the earlier set values
            switchAutoBackup.setChecked(AppUtils.getBooleanPref(this, "pref_dropbox_auto_backup", true));
            switchWiFi.setChecked(AppUtils.getBooleanPref(this, "pref_dropbox_only_on_wifi", false));

            // Update the visibility of views
            loginMessageView.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);

            layoutEmailId.setVisibility(View.VISIBLE);
            layoutWiFi.setVisibility(View.VISIBLE);
            layoutAutoBackup.setVisibility(View.VISIBLE);
            layoutRestore.setVisibility(View.VISIBLE);

            // Load backups
            new LoadBackupsTask().execute("");

        } else {

            // When logged out, the message row is reused to say so, and the adapter is removed so
            // that no old backup rows stay visible.
            loginMessageView.setText(getString(R.string.strYouAreNotLoggedInToDropbox));
            loginMessageView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);

            // Update the visibility of views
            layoutEmailId.setVisibility(View.GONE);
            layoutWiFi.setVisibility(View.GONE);
            layoutAutoBackup.setVisibility(View.GONE);
            layoutRestore.setVisibility(View.GONE);

            if (backupListView.getAdapter() != null) {
                backupListView.setAdapter(null);
            }

        }

        // The menu items are null until onCreateOptionsMenu runs, which then sets them from the
        // isLoggedIn value stored above.
        if (syncItem != null && logoutItem != null) {
            if (isLoggedIn) {
                syncItem.setVisible(true);
                logoutItem.setVisible(true);
            } else {
                syncItem.setVisible(false);
                logoutItem.setVisible(false);
            }
        }


    }

    /**
     * Deletes each entry in selectedFiles from Dropbox in turn, then sets the local backup status
     * of each deleted file to 0. A failed file sets the result to false, but the loop goes on to
     * the rest.
     */
    private class DeleteBackupsTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(BackupDropboxActivity.this);
            mProgressDialog.setIndeterminate(false);
            // The bar counts files, from 0 up to the number selected.
            mProgressDialog.setMax(selectedFiles.size());
            mProgressDialog.setProgress(0);
            mProgressDialog.setMessage(getString(R.string.strDeletingFilesPleaseWait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            int i = 1;
            boolean deleted = true;

            for (Metadata file : selectedFiles) {

                try {
                    // Deletion uses the lower-cased Dropbox path from the listing, and the local
                    // status changes only after the delete call returns.
                    dropboxSession.files().delete(file.getPathLower());
                    String name = file.getName().replace("><><", "/");
                    // The decoded name, with any "jpg" or "mp4" suffix removed, is the key handed
                    // to updateBackupStatus; e.g. "dcim><><clipmp4" becomes "dcim/clip".
                    dbHelper.updateBackupStatus(name.endsWith("jpg") || name.endsWith("mp4") ? name.substring(0, name.length() - 3) : name, 0);
                } catch (DeleteErrorException e) {
                    e.printStackTrace();
                    deleted = false;
                } catch (DbxException e) {
                    e.printStackTrace();
                    deleted = false;
                }

                // Progress is published for every file, failed or not, so the bar always reaches
                // the selected count.
                publishProgress(i);

                // Increment our counter
                i++;
            }

            return deleted;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if(mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Finishing the action mode empties selectedFiles through onDestroyActionMode;
                // onResume then reloads the list so that deleted entries disappear. Any exception
                // in this block is only printed.
                actionMode.finish();

                if (!result) {
                    AppUtils.showToast(BackupDropboxActivity.this, getString(R.string.strUnableToDelete));
                }

                onResume();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads each selected entry into a "clockplus" folder under external storage, named after
     * the last segment of its decoded path, and has the media scanner index it. Any failure makes
     * the result false, while the remaining files still download.
     */
    private class DownloadBackupsTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog mProgressDialog;
        private String downloadDir;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(BackupDropboxActivity.this);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(selectedFiles.size());
            mProgressDialog.setProgress(0);
            mProgressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // The folder is not created here; if it is missing, opening the output stream throws,
            // and that file counts as failed.
            downloadDir = Environment.getExternalStorageDirectory() + "/clockplus";
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            int i = 1;
            boolean downloaded = true;

            for (Metadata file : selectedFiles) {

                try {

                    FileMetadata backup = (FileMetadata)file;
                    String downloadName = backup.getName();
                    // Keeps only the text after the last "><><" marker, which is the last segment
                    // of the stored path.
                    downloadName = downloadName.substring(downloadName.lastIndexOf("><><") + 4);

                    String downloadPath = downloadDir + "/" + downloadName;

                    // the stored file name carries an extra 3-letter suffix ('jpg' or 'mp4'),
                    // replace it with the matching file extension
                    if(downloadName.endsWith("jpg")) {
                        downloadName = downloadName.substring(0, downloadName.length() - 3);
                        downloadPath = downloadDir + "/" + downloadName + ".jpg";
                    } else if(downloadName.endsWith("mp4")) {
                        downloadName = downloadName.substring(0, downloadName.length() - 3);
                        downloadPath = downloadDir + "/" + downloadName + ".mp4";
                    }

                    // The download, pinned to the listed revision, is written to the file, and the
                    // stream is closed before the media scan runs.
                    try (FileOutputStream out = new FileOutputStream(new File(downloadPath))) {
                        dropboxSession.files().download(backup.getPathLower(), backup.getRev()).download(out);
                    }

                    // Only files that exist after writing are scanned, so they show up in the
                    // media library.
                    if(new File(downloadPath).exists()) {
                        AppUtils.scanMediaFile(BackupDropboxActivity.this, downloadPath);
                    }

                    // Progress is published only after a successful file, so failures leave the
                    // bar short of its maximum.
                    publishProgress(i);

                    // Increment our counter
                    i++;

                } catch (IOException ex) {
                    ex.printStackTrace();
                    downloaded = false;
                } catch (DownloadErrorException ex) {
                    ex.printStackTrace();
                    downloaded = false;
                } catch (DbxException ex) {
                    ex.printStackTrace();
                    downloaded = false;
                }
            }

            return downloaded;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if(mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                actionMode.finish();

                // The toast shows the folder path on success, or the load-failure message if any
                // file failed.
                AppUtils.showToast(BackupDropboxActivity.this, result ? getString(R.string.strAllFilesDownloadedTo) + " " + new File(downloadDir).getPath() : getString(R.string.strFailedToLoadBackupFiles));

                onResume();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores in two steps. First, the database backup from latestBackup is written to a ".tmp"
     * file beside the database and copied over it. Then every entry in backupFiles is downloaded
     * back to its decoded path. The result is true only when the database copy succeeded and every
     * later file downloaded.
     */
    private class RestoreDatabaseTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(BackupDropboxActivity.this);
            mProgressDialog.setIndeterminate(false);
            // The bar counts listed files; the database backup is not part of backupFiles and is
            // not counted.
            mProgressDialog.setMax(backupFiles.size());
            mProgressDialog.setProgress(0);
            mProgressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // first download the database backup from Dropbox to a temporary file, and copy it over
            // the database only when the download succeeded
            boolean restored = false;
            try {
                // Without a database backup from the last listing, the task ends at once, and no
                // media file is restored either.
                if (latestBackup == null) {
                    return false;
                }
                String path = getDatabasePath("clockplusDB").getPath();
                // Writing to a temporary file first leaves the live database untouched if the
                // download fails partway, and the copy runs only after the stream closes without
                // error.
                try (FileOutputStream out = new FileOutputStream(new File(path + ".tmp"))) {
                    dropboxSession.files().download(latestBackup.getPathLower(), latestBackup.getRev()).download(out);
                }
                FileUtils.copyFile(new File(path + ".tmp"), new File(path));
                restored = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (DbxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The file loop runs even when the database step failed, but a failed database step
            // keeps the result false.
            int i = 1;

            for (Metadata file : backupFiles) {
                try {

                    FileMetadata backup = (FileMetadata)file;
                    String fileUri = backup.getName().replace("><><", "/");

                    // an image or video name carries an extra 3-letter suffix ('jpg' or 'mp4'),
                    // remove it to get the actual file path; other files carry none
                    String cleanPath = fileUri.endsWith("jpg") || fileUri.endsWith("mp4") ? fileUri.substring(0, fileUri.length() - 3) : fileUri;
                    // The decoded path is used as written, e.g. "storage><><photojpg" goes to
                    // "storage/photo", and whatever file is already there is overwritten.
                    try (FileOutputStream out = new FileOutputStream(new File(cleanPath))) {
                        dropboxSession.files().download(backup.getPathLower(), backup.getRev()).download(out);
                    }

                    if(new File(cleanPath).exists()) {
                        AppUtils.scanMediaFile(BackupDropboxActivity.this, cleanPath);
                    }

                    // As in the download task, progress advances only for files that succeed.
                    publishProgress(i);

                    // Increment our counter
                    i++;

                } catch (IOException ex) {
                    ex.printStackTrace();
                    restored = false;
                } catch (DownloadErrorException ex) {
                    ex.printStackTrace();
                    restored = false;
                } catch (DbxException ex) {
                    ex.printStackTrace();
                    restored = false;
                }
            }

            return restored;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if(mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (!result) {
                    AppUtils.showToast(BackupDropboxActivity.this, getString(R.string.strFailedToLoadBackupFiles));
                }

                // Going through onResume refreshes the login view and the list after the restore.
                onResume();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the folder given as the first argument and takes the entry named
     * BackupToCloudService.backupFileName as latestBackup. The rest go to the adapter. On a
     * Dropbox error, the list stays empty and a toast is shown.
     */
    private class LoadBackupsTask extends AsyncTask<String, Void, Boolean> {

        private Exception error;
        private ProgressDialog progressDialog;
        private List<Metadata> entries;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                String folderPath = strings[0];

                // The list holds only the entries returned by this single listFolder call.
                entries = dropboxSession.files().listFolder(folderPath).getEntries();

                // find the database backup file and keep it out of the displayed list
                for (Metadata entry : entries) {
                    if(entry.getName().equals(BackupToCloudService.backupFileName)) {

                        // get the latest backup
                        latestBackup = (FileMetadata) entry;

                        // remove this file from display list
                        entries.remove(entry);

                        // Breaking right after the removal stops the for-each loop before its
                        // iterator meets the changed list, which would throw
                        // ConcurrentModificationException; only the first match is removed.
                        break;
                    }
                }

                return true;

            } catch( DbxException e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(BackupDropboxActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The list is reset before loading, so a failed load leaves it empty rather than
            // showing the previous backups.
            backupFiles = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Failure is judged by the saved exception, not by the returned flag.
            if (error != null) {
                AppUtils.showToast(BackupDropboxActivity.this, getResources().getString(R.string.strFailedToLoadBackupFiles));
            } else {
                backupFiles = entries;

                // The message row is reused to report an empty folder.
                if(backupFiles.size() == 0) {
                    loginMessageView.setText(getString(R.string.strNoBackupFilesFoundInToGoogleDrive));
                    loginMessageView.setVisibility(View.VISIBLE);
                }

                // The adapter is attached on the first load and notified on later ones; logout
                // detaches it again.
                if (backupListView.getAdapter() == null) {
                    backupListView.setAdapter(listAdapter);
                } else {
                    listAdapter.notifyDataSetChanged();
                }
            }

            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Fetches the account email in the background and stores it in preferences. onPostExecute then
     * shows whatever the preference holds, so after a failure the field shows the empty default.
     */
    private class FetchEmailTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                String email;
                // Reads the email of the account the current token belongs to.
                email = dropboxSession.users().getCurrentAccount().getEmail();

                // The preference is written here on the background thread and read back on the UI
                // thread in onPostExecute.
                AppUtils.setStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", email);

            } catch (DbxException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                emailView.setText(AppUtils.getStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Contextual selection mode for the list: checked rows are mirrored into selectedFiles, and
     * the two menu actions hand that list to the download and delete tasks.
     */
    private class BackupListModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            getMenuInflater().inflate(R.menu.menu_backup_long_press, menu);
            mode.setTitle(getResources().getString(R.string.strSelectFiles));
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Leaving the mode, whether by the user or by a finished task, drops the selection and
            // redraws the rows without the highlight.
            selectedFiles.clear();
            listAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework that the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Download starts at once, with no confirmation. Delete asks first, and cancelling
            // leaves the mode open with the selection kept.
            if (item.getItemId() == R.id.action_restore) {

                actionMode = mode;

                new DownloadBackupsTask().execute();

            } else if (item.getItemId() == R.id.action_delete) {

                actionMode = mode;

                AlertDialog.Builder builder = new AlertDialog.Builder(BackupDropboxActivity.this);
                builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles));
                builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new DeleteBackupsTask().execute();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();

            } else {

                // Other items are reported as not handled.
                return false;
            }

            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if(checked) {
                // Entries are matched with equals, so checking and then unchecking the same row
                // adds and removes the same Metadata object.
                selectedFiles.add(backupFiles.get(position));
            } else {
                selectedFiles.remove(backupFiles.get(position));
            }

            listAdapter.notifyDataSetChanged();

            // The count comes from the ListView's own checked state; e.g. three rows give "3 "
            // followed by the plural text, and zero clears the subtitle.
            final int checkedCount = backupListView.getCheckedItemCount();
            switch (checkedCount) {
                case 0: mode.setSubtitle(null); break;
                case 1: mode.setSubtitle("1 " + getResources().getString(R.string.strFileSelected)); break;
                default: mode.setSubtitle("" + checkedCount + " " + getResources().getString(R.string.strFilesSelected)); break;
            }
        }
    }

    /**
     * Maps a stored theme number from 0 to 24 onto its style; any other number sets no theme, so
     * the activity's default stays. It must run before setContentView.
     */
    private void applySelectedTheme() {
        int currentAppTheme = AppUtils.getIntPref(this, "pref_selected_app_number", 0);

        if(currentAppTheme == 0) setTheme(R.style.AppThemeForAll);
        if(currentAppTheme == 1) setTheme(R.style.AppThemeForAll1);
        if(currentAppTheme == 2) setTheme(R.style.AppThemeForAll2);
        if(currentAppTheme == 3) setTheme(R.style.AppThemeForAll3);
        if(currentAppTheme == 4) setTheme(R.style.AppThemeForAll4);
        if(currentAppTheme == 5) setTheme(R.style.AppThemeForAll5);
        if(currentAppTheme == 6) setTheme(R.style.AppThemeForAll6);
        if(currentAppTheme == 7) setTheme(R.style.AppThemeForAll7);
        if(currentAppTheme == 8) setTheme(R.style.AppThemeForAll8);
        if(currentAppTheme == 9) setTheme(R.style.AppThemeForAll9);
        if(currentAppTheme == 10) setTheme(R.style.AppThemeForAll10);
        if(currentAppTheme == 11) setTheme(R.style.AppThemeForAll11);
        if(currentAppTheme == 12) setTheme(R.style.AppThemeForAll12);
        if(currentAppTheme == 13) setTheme(R.style.AppThemeForAll13);
        if(currentAppTheme == 14) setTheme(R.style.AppThemeForAll14);
        if(currentAppTheme == 15) setTheme(R.style.AppThemeForAll15);
        if(currentAppTheme == 16) setTheme(R.style.AppThemeForAll16);
        if(currentAppTheme == 17) setTheme(R.style.AppThemeForAll17);
        if(currentAppTheme == 18) setTheme(R.style.AppThemeForAll18);
        if(currentAppTheme == 19) setTheme(R.style.AppThemeForAll19);
        if(currentAppTheme == 20) setTheme(R.style.AppThemeForAll20);
        if(currentAppTheme == 21) setTheme(R.style.AppThemeForAll21);
        if(currentAppTheme == 22) setTheme(R.style.AppThemeForAll22);
        if(currentAppTheme == 23) setTheme(R.style.AppThemeForAll23);
        if(currentAppTheme == 24) setTheme(R.style.AppThemeForAll24);
    }


    //Banner for Unity Ads
    private class BannerAdListener implements BannerView.IListener {
        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + bannerErrorInfo);
            // A failed banner hides the container, so no empty space is left for it.
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            // The container becomes visible only once a banner has loaded.
            adContainer.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        /**
         * Clicks and leaving the app are not acted on.
         */
        @Override
        public void onBannerClick(BannerView bannerAdView) { }

        @Override
        public void onBannerLeftApplication(BannerView bannerAdView) { }
    }
}
