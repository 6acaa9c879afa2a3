/*
 * Links a Google account with the Drive app-data scope, lists the backups kept in that space, and
 * lets the user download or delete selected ones or restore the database and every listed file.
 * onResume builds the Drive client from the last signed-in account, and updateSignedInUi then
 * shows the signed-in layout and starts LoadBackupListTask, which fills backupFiles and stores the
 * database backup's file id in preferences. The list adapter, the multi-choice callback and the
 * AsyncTask classes all share backupFiles and selectedFiles. The delete and restore tasks run
 * their Drive calls off the UI thread behind a progress dialog, then call onResume to reload.
 * Sign-in starts with the storage permission (request code 101) and continues in the sign-in
 * activity (request code 1).
 */
package com.ixlevik.clockplus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.MenuInflater;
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.backup.BackupToCloudService;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class BackupDriveActivity extends BaseActivity {

    /**
     * Log tag for the sign-in messages written by handleSignInResult and launchSignInIntent.
     */
    private final String logTag = "com.example.calculatorvault";

    /**
     * Assigned in initDriveService and in the sign-in success listener, and read by every
     * AsyncTask below. The tasks are started only from the signed-in layout, which
     * initDriveService shows after assigning this field.
     */
    private Drive driveService;
    private LinearLayout emailLayout, autoBackupLayout, wifiLayout, restoreLayout;
    private ListView listView;
    private TextView emailText, loginText;
    private Button loginButton;
    /**
     * Drive files in adapter order. Row positions from the adapter and the selection callback
     * index into this list, so LoadBackupListTask replaces it as a whole instead of changing it in
     * place.
     */
    private List<com.google.api.services.drive.model.File> backupFiles = new ArrayList<>();
    /**
     * Drive file objects the user checked in the contextual bar. The delete and restore-selected
     * tasks read it on their worker threads, and onDestroyActionMode clears it.
     */
    private List<com.google.api.services.drive.model.File> selectedFiles = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    /**
     * Mirrors the last value passed to updateSignedInUi, so onCreateOptionsMenu, which can run
     * later, sets the menu items the same way.
     */
    private boolean signedIn = false;
    /**
     * Saved by the selection callback so the delete and restore tasks can close the contextual bar
     * when they finish. Closing it also clears selectedFiles.
     */
    private ActionMode actionMode;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, which is why updateSignedInUi
     * checks them before use.
     */
    private MenuItem syncMenuItem;
    private MenuItem logoutMenuItem;
    private SwitchCompat autoBackupSwitch;
    private SwitchCompat wifiSwitch;

    // Banner Ads
    private RelativeLayout bannerLayout;

    /**
     * Called by the login button. On API 23 and above it requests write access with code 101
     * unless already granted; onRequestPermissionsResult answers that request and calls
     * ensureSignedIn. Below API 23 it goes straight to ensureSignedIn.
     */
    private void checkStoragePermission() {
        // Check if Android version is 6.0 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for WRITE_EXTERNAL_STORAGE permission
            if (ContextCompat.checkSelfPermission(BackupDriveActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request for Permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                ensureSignedIn();
            }
        } else {
            ensureSignedIn();
        }
    }

    private void ensureSignedIn() {
        // Check if user is already signed in
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // When an account already exists, this branch calls signOut() and revokeAccess() on a
        // client and shows the signed-out screen instead of launching sign-in.
        if (account == null) {
            // Start Google Sign-in Activity
            launchSignInIntent();
        } else {
            // Same options as launchSignInIntent and the logout handler: email plus the
            // drive.appdata scope.
            GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            optionsBuilder.requestEmail();
            optionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
            GoogleSignInOptions gso = optionsBuilder.build();

            // Build a GoogleSignInClient with the options specified by gso.
            GoogleSignInClient gsc = GoogleSignIn.getClient(BackupDriveActivity.this, gso);
            // signOut and revokeAccess each return a Task that is not waited on, so the layout
            // switches before either completes.
            gsc.signOut();
            gsc.revokeAccess();

            // Signed out, Update UI
            updateSignedInUi(false);
        }
    }

    /**
     * Compares canonical paths, which resolves ".", ".." and symbolic links. The trailing
     * separator keeps out siblings that share a prefix. With base /storage/emulated/0, the base
     * path becomes "/storage/emulated/0/", so "/storage/emulated/0/clockplus/a.jpg" passes.
     * "/storage/emulated/00/a.jpg" fails, "/storage/emulated/0/../x" fails because it resolves
     * outside, and the base folder itself fails. Throws IOException when a canonical path cannot
     * be built.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as day/month/year, then 24-hour
     * time with seconds. The locale is fixed to English so the digits do not change with the
     * device language.
     */
    private String formatDate(long millis) {
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        Date date = new Date(millis);
        return outputFormat.format(date);
    }

    /**
     * On success the email is stored under pref_google_drive_email_id, which updateSignedInUi
     * reads back, and the Drive client is built the same way as in initDriveService. The layout is
     * not switched here. On failure the user only sees a toast.
     */
    private void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        task.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                Log.d(logTag, "Signed in as " + googleSignInAccount.getEmail());
                AppUtils.setStringPref(BackupDriveActivity.this, "pref_google_drive_email_id", googleSignInAccount.getEmail());
                emailText.setText(googleSignInAccount.getEmail());

                // Use the authenticated account to sign in to the Drive service.
                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(
                                BackupDriveActivity.this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                credential.setSelectedAccount(googleSignInAccount.getAccount());
                driveService =
                        new Drive.Builder(
                                AndroidHttp.newCompatibleTransport(),
                                new GsonFactory(),
                                credential)
                                .setApplicationName(getString(R.string.app_name))
                                .build();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(BackupDriveActivity.this, getString(R.string.strUnableToSignInPleaseTryAgain), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts the sign-in activity with request code 1, the code onActivityResult checks before
     * passing the returned data to handleSignInResult.
     */
    private void launchSignInIntent() {
        Log.d(logTag, "Requesting sign-in");
        // Launch Google Sign-in activity
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        optionsBuilder.requestEmail();
        optionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInOptions gso = optionsBuilder.build();
        GoogleSignInClient client = GoogleSignIn.getClient(BackupDriveActivity.this, gso);
        startActivityForResult(client.getSignInIntent(), 1);
    }

    /**
     * Switches between the signed-in and signed-out layouts and keeps the signedIn field and the
     * menu items in step. Passing true also starts LoadBackupListTask, so driveService has to be
     * set first. Passing false detaches the adapter, so no rows stay visible.
     */
    private void updateSignedInUi(boolean signedIn) {

        this.signedIn = signedIn;

        if (signedIn) {
            emailText.setText(AppUtils.getStringPref(this, "pref_google_drive_email_id", ""));
            // When the preferences were never written, auto backup defaults to on and Wi-Fi only
            // to off. setChecked fires the listeners from onCreate when the state changes, so a
            // default shown here is also saved.
            autoBackupSwitch.setChecked(AppUtils.getBooleanPref(this, "pref_google_drive_auto_backup", true));
            wifiSwitch.setChecked(AppUtils.getBooleanPref(this, "pref_google_drive_only_on_wifi", false));
            loginText.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            wifiLayout.setVisibility(View.VISIBLE);
            autoBackupLayout.setVisibility(View.VISIBLE);
            restoreLayout.setVisibility(View.VISIBLE);

            // Load Backup List from Google Drive Appdata folder
            new LoadBackupListTask().execute();
        } else {
            loginText.setText(getString(R.string.strYouAreNotLoggedIn));
            loginText.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
            wifiLayout.setVisibility(View.GONE);
            autoBackupLayout.setVisibility(View.GONE);
            restoreLayout.setVisibility(View.GONE);
            if (listView.getAdapter() != null) {
                listView.setAdapter(null);
            }
        }

        // onCreateOptionsMenu applies the same visibility from signedIn if the menu is created
        // after this call.
        if (syncMenuItem != null && logoutMenuItem != null) {
            if (signedIn) {
                syncMenuItem.setVisible(true);
                logoutMenuItem.setVisible(true);
            } else {
                syncMenuItem.setVisible(false);
                logoutMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Maps pref_selected_app_number values 0 through 24 to the matching AppThemeForAll style; any
     * other value leaves the activity's current theme. onCreate calls this before setContentView,
     * since a theme set after inflation does not restyle views that already exist.
     */
    private void applySelectedTheme() {
        int selectedAppNumber = AppUtils.getIntPref(BackupDriveActivity.this, "pref_selected_app_number", 0);

        if (selectedAppNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (selectedAppNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (selectedAppNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (selectedAppNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (selectedAppNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (selectedAppNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (selectedAppNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (selectedAppNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (selectedAppNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (selectedAppNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (selectedAppNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (selectedAppNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (selectedAppNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (selectedAppNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (selectedAppNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (selectedAppNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (selectedAppNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (selectedAppNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (selectedAppNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (selectedAppNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (selectedAppNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (selectedAppNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (selectedAppNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (selectedAppNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (selectedAppNumber == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    // Loads the list of backup files from the Google Drive app data folder
    private class LoadBackupListTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        /**
         * Filled only on the worker thread and handed over in onPostExecute, so the adapter never
         * reads a list that is still being built.
         */
        private List<com.google.api.services.drive.model.File> loaded = new ArrayList<>();

        /**
         * Lists non-trashed files in the appDataFolder space and asks only for the fields the
         * adapter and the restore tasks read.
         */
        @Override
        protected Boolean doInBackground(String... name) {
            try {
                Drive.Files.List request =
                        driveService.files().list();
                request.setQ("trashed = false");
                Drive.Files.List fileList =
                        request.setFields(
                                "files(id, name, size, createdTime, modifiedTime, starred, "
                                        + "mimeType, thumbnailLink, trashed)");

                // Set the spaces you are interested in "appDataFolder" or "drive" or both.
                fileList.setSpaces("appDataFolder");

                FileList files = fileList.execute();
                for (com.google.api.services.drive.model.File backupFile: files.getFiles()) {
                    // A file whose getName() ends with the database backup name has its getId()
                    // stored whenever it differs from the stored one, so a new account or a
                    // re-created backup replaces a stale id.
                    if (backupFile.getName().endsWith(BackupToCloudService.backupFileName)) {
                        if (!AppUtils.getStringPref(BackupDriveActivity.this, "pref_google_drive_database_file_id", "").equals(backupFile.getId())) {
                            AppUtils.setStringPref(BackupDriveActivity.this, "pref_google_drive_database_file_id", backupFile.getId());
                        }
                    }
                    // Three kinds of file are left out of the list: trashed files, the marker file
                    // ".clockplus_DoNotDelete", and the database backup, which only
                    // RestoreDatabaseTask fetches, by the stored id.
                    if(backupFile.getTrashed() || backupFile.getName().equals(".clockplus_DoNotDelete") ||
                        backupFile.getName().endsWith(BackupToCloudService.backupFileName)){
                        // not shown in the list
                    } else {
                        loaded.add(backupFile);
                    }
                }

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // onPostExecute does not read this result. After an IOException it shows whatever was
            // added before the failure, and an empty list gets the no-backups message.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            backupFiles = loaded;

            // The login text view is reused for the empty-list message; otherwise it keeps the
            // GONE state that updateSignedInUi(true) set.
            if (backupFiles.size() == 0) {
                loginText.setText(getString(R.string.strNoBackupFilesFoundInToGoogleDrive));
                loginText.setVisibility(View.VISIBLE);
            }

            // The first load attaches the adapter and later loads only notify it, which is enough
            // because the adapter reads the backupFiles field directly.
            if (listView.getAdapter() == null) {
                listView.setAdapter(backupAdapter);
            } else {
                backupAdapter.notifyDataSetChanged();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // These run on the UI thread before doInBackground fills its own list, which
            // onPostExecute swaps in. Selection positions index into backupFiles, so the selection
            // is reset together with it. The adapter reads the backupFiles field on every call,
            // so it sees the new list.
            backupFiles = new ArrayList<>();
            selectedFiles = new ArrayList<>();
        }
    }

    /**
     * Handles the contextual bar for the modal multi-choice list. selectedFiles tracks the checked
     * Drive objects, while the subtitle count comes from the ListView's own checked state.
     */
    private class BackupSelectionCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Restore downloads only the selected files, while delete first asks for confirmation.
            // In both cases the mode is saved so the task can finish it afterwards.
            if (item.getItemId() == R.id.action_restore) {
                actionMode = mode;
                // Start Restore Task
                RestoreFilesTask restoreFilesTask = new RestoreFilesTask();
                restoreFilesTask.execute();
            } else if (item.getItemId() == R.id.action_delete) {
                actionMode = mode;
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupDriveActivity.this);
                builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles));
                builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Start Delete Task
                        DeleteBackupsTask deleteBackupsTask = new DeleteBackupsTask();
                        // The task iterates selectedFiles, which stays filled until the task's
                        // onPostExecute ends the action mode.
                        deleteBackupsTask.execute();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled the dialog
                    }
                });

                builder.show();
            } else {
                // Returning false leaves unhandled items to other handlers.
                return false;
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_backup_long_press, menu);

            mode.setTitle(getResources().getString(R.string.strSelectFiles));

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Because of this clear, the selection empties when a task calls actionMode.finish().
            // The refresh then drops the highlight that getView draws.
            selectedFiles.clear();
            backupAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Here you can do something when items are selected/de-selected
            if (checked) {
                // The position indexes backupFiles. LoadBackupListTask resets selectedFiles
                // together with that list, so the positions stay in step. remove drops the first
                // entry that equals the file.
                selectedFiles.add(backupFiles.get(position));
            } else {
                selectedFiles.remove(backupFiles.get(position));
            }
            backupAdapter.notifyDataSetChanged();

            // Set the CAB title according to total checked items
            int checkedCount = listView.getCheckedItemCount();
            String subtitle;
            switch (checkedCount) {
                case 0:
                    subtitle = null;
                    mode.setSubtitle(subtitle);
                    break;
                case 1:
                    subtitle = "1" + " "+ getResources().getString(R.string.strFileSelected);
                    mode.setSubtitle(subtitle);
                    break;
                default:
                    subtitle = checkedCount + " " + getResources().getString(R.string.strFilesSelected);
                    mode.setSubtitle(subtitle);
                    break;
            }
        }

        /**
         * Returning false tells the framework the bar's menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to an invalidate() request
            return false;
        }
    }

    // Deletes the selected backup files from Google Drive
    private class DeleteBackupsTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        /**
         * Deletes each selected file by id and, after each successful delete, sets that file's
         * local backup status to 0 by its name. A failure does not stop the loop but makes the
         * result false. Progress advances after every file, failed or not.
         */
        @Override
        protected Boolean doInBackground(String... request) {
            int i = 1;
            boolean deleted = true;

            for (com.google.api.services.drive.model.File backupFile: selectedFiles) {

                try {
                    driveService.files().delete(backupFile.getId()).execute();
                    databaseHelper.updateBackupStatus(backupFile.getName(), 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    deleted = false;
                }

                publishProgress(i);
                i++;
            }

            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The steps run in order: the dialog is dismissed, finish() clears the selection, a
            // toast reports any failure, and calling onResume directly resets the layout and
            // reloads the list. Exceptions here are only logged.
            try {
                // Dismiss Progress Dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                actionMode.finish();
                if (!result) {
                    AppUtils.showToast(BackupDriveActivity.this, getString(R.string.strUnableToDelete));
                }

                onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the 1-based count of files handled so far.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setIndeterminate(false);
            // The maximum is the selection size at start; for example, four selected files give
            // steps 1 through 4.
            progressDialog.setMax(selectedFiles.size());
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.strDeletingFilesPleaseWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    // Downloads the selected backup files to external storage
    private class RestoreFilesTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;
        /**
         * Set on the UI thread in onPreExecute, then read by the worker and by the toast in
         * onPostExecute.
         */
        private String downloadPath;

        /**
         * Downloads each selected file under a name built from its Drive name and MIME type, then
         * passes the path to AppUtils.scanMediaFile if the file exists. Unlike the delete task,
         * progress advances only when a file succeeds. Any failure makes the result false.
         */
        @Override
        protected Boolean doInBackground(String... request) {
            int i = 1;
            boolean downloaded = true;

            for (com.google.api.services.drive.model.File backupFile: selectedFiles) {

                try {
                    // Keeps the text after the last slash. A name with no slash stays whole,
                    // because lastIndexOf returns -1 and the substring starts at 0. For example,
                    // "/storage/emulated/0/DCIM/photo" gives "photo".
                    String filename = backupFile.getName().substring(backupFile.getName().lastIndexOf("/")+1);
                    String fileType = backupFile.getMimeType();
                    String extension = "";
                    // The extension comes from the getMimeType() text. "image" maps to ".jpg" and
                    // "video" to ".mp4". The video check runs second, so it wins if both words
                    // appear. Anything else gets no extension.
                    if (fileType.contains("image")) {
                        extension = ".jpg";
                    }
                    if (fileType.contains("video")) {
                        extension = ".mp4";
                    }
                    // For example, "photo" with MIME type "image/jpeg" becomes downloadPath +
                    // "/photo.jpg".
                    String filePath = downloadPath + "/" + filename + extension;
                    // try-with-resources closes the stream whether or not the download throws.
                    // After a throw, the scan and the progress step below are skipped.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(new java.io.File(filePath))) {
                        driveService.files().get(backupFile.getId()).executeMediaAndDownloadTo(fileOutputStream);
                    }

                    // Check if downloaded file exists
                    if (new File(filePath).exists()) {
                        AppUtils.scanMediaFile(BackupDriveActivity.this, filePath);
                    }

                    publishProgress(i);
                    i++;
                } catch (IOException e) {
                    e.printStackTrace();
                    downloaded = false;
                }
            }

            return downloaded;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                // Dismiss Progress Dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                actionMode.finish();
                // On full success the toast shows the target folder; otherwise it shows the
                // generic failure string.
                AppUtils.showToast(BackupDriveActivity.this, result ? getString(R.string.strAllFilesDownloadedTo).concat(" ").concat(new File(downloadPath).getPath()) : getString(R.string.strFailedToLoadBackupFiles));
                onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(selectedFiles.size());
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();

            downloadPath = Environment.getExternalStorageDirectory() + "/clockplus";
        }
    }

    // Restores the database and all backup files from Google Drive
    private class RestoreDatabaseTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        /**
         * Runs in two phases: first the database file, fetched by the id LoadBackupListTask
         * stored, then every listed backup file at its own path. With no stored id it returns
         * false at once and skips the second phase. The result is true only if the database phase
         * succeeded and no file in the second phase threw.
         */
        @Override
        protected Boolean doInBackground(String... request) {

            boolean restored = false;
            try {
                // First restore the database file
                String databaseFileId = AppUtils.getStringPref(BackupDriveActivity.this, "pref_google_drive_database_file_id", "");
                // The empty string is the preference default, meaning LoadBackupListTask never
                // found the database backup.
                if (databaseFileId.equals("")) {
                    return false;
                }
                // The download goes to a temporary file, which overwrites the "clockplusDB"
                // database file in place only after it succeeded. If it throws, the database is
                // left as it was, the task reports the failure, and the loop below still restores
                // the other files.
                String databaseFileDownloadPath = getDatabasePath("clockplusDB").getPath();
                try (FileOutputStream databaseFileOutputStream = new FileOutputStream(new java.io.File(databaseFileDownloadPath + ".tmp"))) {
                    driveService.files().get(databaseFileId).executeMediaAndDownloadTo(databaseFileOutputStream);
                }
                // The .tmp file is kept after the copy and is overwritten on the next restore.
                FileUtils.copyFile(new File(databaseFileDownloadPath + ".tmp"), new File(databaseFileDownloadPath));
                restored = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            int i = 1;

            // Covers the whole listed set, not the selection. Each file's getName() is used as the
            // absolute path to write to.
            for (com.google.api.services.drive.model.File backupFile: backupFiles) {
                try {
                    String downloadPath = backupFile.getName();

                    // Only entries whose stored getName() path resolves inside the external storage
                    // root are written back. Any other entry is skipped with no download, no status
                    // change and no progress step.
                    if (!isInsideFolder(Environment.getExternalStorageDirectory(), new File(downloadPath))) {
                        continue;
                    }

                    try (FileOutputStream fileOutputStream = new FileOutputStream(new java.io.File(downloadPath))) {
                        driveService.files().get(backupFile.getId()).executeMediaAndDownloadTo(fileOutputStream);
                    }

                    // Check if downloaded file exists
                    if (new File(downloadPath).exists()) {
                        AppUtils.scanMediaFile(BackupDriveActivity.this, downloadPath);

                        // Update Backup Status in Database
                        databaseHelper.updateBackupStatus(backupFile.getName(), 1);
                    }

                    // Skipped and failed files do not advance the bar, so it can stop short of its
                    // maximum.
                    publishProgress(i);
                    i++;
                } catch (IOException e) {
                    e.printStackTrace();
                    restored = false;
                }
            }

            return restored;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                // Dismiss Progress Dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!result) {
                    AppUtils.showToast(BackupDriveActivity.this, getString(R.string.strFailedToLoadBackupFiles));
                }
                // No action mode is finished here, because this task starts from the restore row,
                // not from a list selection.
                onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setIndeterminate(false);
            // The maximum counts every listed file, including those that isInsideFolder later
            // skips.
            progressDialog.setMax(backupFiles.size());
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds rows from backupFiles by position. getItem returns null and getItemId returns 0, so
     * callers index backupFiles themselves.
     */
    private BaseAdapter backupAdapter = new BaseAdapter() {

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
            // A new row is inflated on every call and convertView is not reused; that is why the
            // ViewHolder lint warning is suppressed.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_backup_list_items, parent, false);
            TextView noteTextView = (TextView) view.findViewById(R.id.textViewNote);
            TextView timeStampTextView = (TextView) view.findViewById(R.id.textViewTimeStamp);
            ImageView thumbImageView = (ImageView) view.findViewById(R.id.imageViewThumb);
            ImageView cloudImageView = (ImageView) view.findViewById(R.id.imageViewCloud);
            cloudImageView.setColorFilter(ContextCompat.getColor(BackupDriveActivity.this, R.color.textColorGrey));

            cloudImageView.setVisibility(View.GONE);

            // Selected rows get the translucent background and others the white color resource.
            // contains compares against the Drive objects in selectedFiles.
            if (selectedFiles.contains(backupFiles.get(position))) {
                view.setBackgroundColor(Color.parseColor("#21212121"));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(BackupDriveActivity.this, R.color.textColorWhite));
            }

            // Shows only the last path segment of the stored name, for example "photo.jpg" from
            // ".../DCIM/photo.jpg". The modified-time field read next is outside the try and is
            // requested in LoadBackupListTask's field list.
            noteTextView.setText(new File(backupFiles.get(position).getName()).getName());
            timeStampTextView.setText(formatDate(backupFiles.get(position).getModifiedTime().getValue()));
            // A null MIME type or a load error throws inside this block and is only logged,
            // leaving the thumbnail view as it was inflated.
            try {
                String fileType = backupFiles.get(position).getMimeType();
                // Shows the image icon by default and the video icon when the MIME type mentions
                // video. The icon serves as placeholder, as error image, or as the whole thumbnail
                // when there is no link.
                int resource = R.drawable.ic_image_grey;
                if (fileType.contains("video")) {
                    resource = R.drawable.ic_video_grey;
                }

                String thumbUrl = backupFiles.get(position).getThumbnailLink();
                // A null thumbnail link is treated like an empty one, so such rows get the static
                // icon.
                if (thumbUrl == null) {
                    thumbUrl = "";
                }
                if (!thumbUrl.equals("")) {
                    RequestCreator picassoRequest = Picasso.get().load(thumbUrl);
                    picassoRequest.placeholder(resource);
                    picassoRequest.error(resource);
                    // Picasso fetches the Drive thumbnail, scales it to 256 by 256 and
                    // center-crops it into the view.
                    picassoRequest.resize(256, 256);
                    picassoRequest.centerCrop();
                    picassoRequest.into(thumbImageView);
                } else {
                    thumbImageView.setImageResource(resource);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK and non-null data reaches handleSignInResult, so a
        // cancelled sign-in does nothing here. onResume runs after this callback and rebuilds the
        // layout from the last signed-in account.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Sign in result
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    handleSignInResult(data);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before setContentView so the inflated views pick up the chosen theme.
        applySelectedTheme();

        AppUtils.setupActivity(BackupDriveActivity.this);

        setContentView(R.layout.activity_backup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.strCloudBackup));
        }

        // Allow Network on Main Thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ImageView mainImageView = (ImageView) findViewById(R.id.imageViewMainIcon);
        mainImageView.setImageResource(R.drawable.ic_drive);

        listView = findViewById(R.id.listView1);
        // In modal multi-choice mode a long press starts the contextual bar that
        // BackupSelectionCallback handles.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new BackupSelectionCallback());

        databaseHelper = new DatabaseHelper(this);

        emailText = findViewById(R.id.textViewEmailID);
        loginText = findViewById(R.id.textViewLogin);
        loginButton = findViewById(R.id.btnLogin);
        // The login button takes the stored app color, falling back to colorPrimary.
        int buttonColor = AppUtils.getIntPref(BackupDriveActivity.this, "pref_selected_app_color", ContextCompat.getColor(BackupDriveActivity.this, R.color.colorPrimary));
        loginButton.setBackgroundColor(buttonColor);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap runs the permission check first; sign-in follows only if the permission is
                // granted.
                checkStoragePermission();
            }
        });

        emailLayout = findViewById(R.id.layEmailID);
        autoBackupLayout = findViewById(R.id.layAutoBackup);
        wifiLayout = findViewById(R.id.layWiFi);

        autoBackupSwitch = findViewById(R.id.switchAutoBackup);
        wifiSwitch = findViewById(R.id.switchWiFi);

        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writes the preference as soon as the switch changes, including changes made by
            // setChecked in updateSignedInUi.
            AppUtils.setBooleanPref(BackupDriveActivity.this, "pref_google_drive_auto_backup", isChecked);
            }
        });

        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setBooleanPref(BackupDriveActivity.this, "pref_google_drive_only_on_wifi", isChecked);
            }
        });

        restoreLayout = findViewById(R.id.layRestore);
        // Asks for confirmation before RestoreDatabaseTask replaces the local database file and
        // downloads every listed backup.
        restoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupDriveActivity.this);
                builder.setTitle(getString(R.string.strAlert));
                builder.setMessage(getString(R.string.strReplaceExpenseRecords));

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        RestoreDatabaseTask restoreDatabaseTask = new RestoreDatabaseTask();
                        restoreDatabaseTask.execute();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled the dialog
                    }
                });
                builder.show();
            }
        });

        // Load Banner Ad
        if (!AppUtils.getBooleanPref(BackupDriveActivity.this, "pref_pro_app_purchased", false)) {
            bannerLayout = findViewById(R.id.mAdViewUnity);
            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);
            BackupBannerListener backupBannerListener = new BackupBannerListener();
            // Uses the "Banner_Android" placement at 320 by 50.
            BannerView unityBannerView = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            unityBannerView.setListener(backupBannerListener);
            unityBannerView.load();
            bannerLayout.addView(unityBannerView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backup, menu);

        syncMenuItem = menu.findItem(R.id.action_sync);
        logoutMenuItem = menu.findItem(R.id.action_logout);

        // signedIn may have been set before the menu existed, so visibility is applied here as
        // well.
        if (signedIn) {
            syncMenuItem.setVisible(true);
            logoutMenuItem.setVisible(true);
        } else {
            syncMenuItem.setVisible(false);
            logoutMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_sync) {
            AppUtils.startSync(this, true);
            return true;
        } else if (id == R.id.action_logout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.strAreYouSureYouWantToLogout));

            builder.setPositiveButton(getString(R.string.strLogout), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                    optionsBuilder.requestEmail();
                    optionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
                    GoogleSignInOptions gso = optionsBuilder.build();

                    // Build a GoogleSignInClient with the options specified by gso.
                    GoogleSignInClient gsc = GoogleSignIn.getClient(BackupDriveActivity.this, gso);
                    // Uses the same sign-out and revoke as ensureSignedIn, then hides the
                    // signed-in layout and clears pref_google_drive_folder_id.
                    // pref_google_drive_database_file_id is kept; LoadBackupListTask replaces it
                    // when it finds a backup with a different id.
                    gsc.signOut();
                    gsc.revokeAccess();
                    updateSignedInUi(false);
                    AppUtils.setStringPref(BackupDriveActivity.this, "pref_google_drive_folder_id", "");
                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancelled the dialog
                }
            });

            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 matches the request in checkStoragePermission. An empty grantResults, as when the
        // request is interrupted, counts as denied.
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureSignedIn();
                } else {
                    Toast.makeText(this, getString(R.string.strWriteExternalStoragePermissionIsNecessaryForApp), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume starts from the signed-out layout, so an offline device or a missing
        // account leaves it there. Only initDriveService switches to the signed-in layout, which
        // reloads the list. The delete and restore tasks also call this method directly to
        // refresh.
        updateSignedInUi(false);

        if (!AppUtils.isNetworkAvailable(BackupDriveActivity.this)) {
            AppUtils.showToast(this, getResources().getString(R.string.strInterConnOffline));
        } else {
            // Google Drive Client Initialization
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null) {
                initDriveService(account);
            } else {
                updateSignedInUi(false);
            }
        }
    }

    /**
     * Builds the Drive client for the account with only the drive.appdata scope, then switches the
     * UI. That switch starts LoadBackupListTask, which uses the client, so the client has to be
     * assigned first.
     */
    private void initDriveService(GoogleSignInAccount account) {
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        BackupDriveActivity.this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(account.getAccount());
        driveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();

        updateSignedInUi(true);
    }

    /**
     * Shows the banner container only after a successful load and hides it on failure; clicks and
     * leaving the app are not handled.
     */
    private class BackupBannerListener implements BannerView.IListener {
        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            bannerLayout.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
            bannerLayout.setVisibility(View.GONE);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerAdView) {
        }
    }
}
