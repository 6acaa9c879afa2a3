/*
 * Runs as a started Android service that copies the app's database file and uploads that copy,
 * along with the hidden images, videos and other files listed in the database, to Google Drive's
 * app data space and to Dropbox. onStartCommand reads the Wi-Fi preferences and the Dropbox token
 * into fields, posts a foreground notification, and stops early when syncing is not allowed or no
 * account is set up. Otherwise it starts one background thread. That thread runs the Drive pass
 * and then the Dropbox pass. Each pass resets the shared databaseFile and databaseHelper fields,
 * lists what already exists remotely, fills its own pending lists with local files not yet there,
 * and then calls its upload methods, which read those fields and lists. Each uploaded file gets
 * sync status 1 in the database, and the service stops itself when the Dropbox pass ends or is
 * skipped.
 */
package com.ixlevik.clockplus.backup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import app.files.model.HiddenFileItem;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;

import androidx.core.app.NotificationCompat;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.FileList;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BackupDropboxActivity;
import com.ixlevik.clockplus.activities.NavigationActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public class BackupToCloudService extends Service
{
    /**
     * Built from the last signed-in Google account on the first Drive pass that finds one, then
     * kept for later starts of this service instance; while it is null the Drive pass returns
     * before listing.
     */
    private Drive driveService;
    private DbxClientV2 dropboxClient;
    /**
     * Name of the uploaded database copy; it also names the copy's path beside the database, so
     * with this value the Dropbox upload goes to /clockplusDB.txt.
     */
    public static String backupFileName = "clockplusDB.txt";

    /**
     * Set in onStartCommand before the worker thread starts; an empty string, never null, means
     * Dropbox is not linked, and backupToDropbox relies on that when it calls equals.
     */
    private String dropboxAccessToken;
    /**
     * Wi-Fi-only flags, read from preferences on each start; false lets uploads run on any
     * connection.
     */
    private boolean googleDriveOnlyOnWifi = false;
    private boolean dropboxOnlyOnWifi = false;

    /**
     * Drive items found on disk but missing from the app data listing; each Drive pass replaces
     * these lists, and only uploadFilesToDrive reads them afterwards.
     */
    private ArrayList<HiddenFileItem> pendingDriveImages = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDriveVideos = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDriveFiles = new ArrayList<>();

    /**
     * Dropbox counterparts of the Drive pending lists, rebuilt on each Dropbox pass and read by
     * uploadFilesToDropbox.
     */
    private ArrayList<HiddenFileItem> pendingDropboxImages = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDropboxVideos = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDropboxFiles = new ArrayList<>();

    /**
     * Copy of the database beside the original, rewritten by both backup methods before their
     * uploads; the upload methods read it, so they must run after a backup method has set it.
     */
    private File databaseFile;
    /**
     * Created again at the start of each pass; the upload methods use it to set sync status, so it
     * must be set before they run.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Reports whether the Wi-Fi network is connected right now; it also returns false when the
     * system gives no Wi-Fi network info, so a device without Wi-Fi counts as not connected.
     */
    private boolean isWifiConnected()
    {
        boolean isWifiConnected = false;

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null)
        {
            isWifiConnected = wifiInfo.isConnected();
        }

        return isWifiConnected;
    }

    private void createServiceNotificationChannel()
    {
        // Notification channels exist only from Android 8.0 on; older versions skip this, and
        // creating a channel that already exists does not add a duplicate, so it is called on
        // every start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // This channel ID must equal the one given to NotificationCompat.Builder in
            // onStartCommand, or the foreground notification has no channel on Android 8.0 and
            // later.
            NotificationChannel chan = new NotificationChannel("com.ixlevik.clockplus.service",
                    "com.ixlevik.calculatorplus.service.channel", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }

    }

    /**
     * Drive pass, run on the worker thread. It copies the database, builds the Drive client, lists
     * the app data space and collects local hidden files whose full path is not yet a remote file
     * name. It uploads only when an account is signed in and the Wi-Fi rule allows. It never calls
     * stopSelf, so the runnable in onStartCommand relies on the Dropbox branch to stop the
     * service.
     */
    private void backupToGoogleDrive()
    {
        databaseHelper = new DatabaseHelper(this);
        // The copy sits in the database's own directory: a database at dir/clockplusDB gives
        // dir/clockplusDB.txt.
        databaseFile = new File(getDatabasePath("clockplusDB").getParent() + "/" +
                BackupToCloudService.backupFileName);

        String dbPath = getDatabasePath("clockplusDB").getPath();

        File dbFile = new File(dbPath);

        try
        {
            // A failed copy is only printed; the pass goes on and uploads whatever file is already
            // at databaseFile.
            FileUtils.copyFile(dbFile, databaseFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account!=null)
        {
            // The drive.appdata scope grants access to the app's hidden app data folder, which is
            // the space listed and written below.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(this,
                            Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));

            credential.setSelectedAccount(account.getAccount());

            driveService =
                    new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(), credential)
                            .setApplicationName(getString(R.string.app_name)).build();
        }

        // driveService is an instance field. A client built on an earlier start of this instance
        // passes this check even when account is null now, but the upload below still requires account.
        if (driveService == null)
        {
            return;
        }

        // Names of files already in the app data space; uploads name each file by its full local
        // path, so a path found here means that file was uploaded before.
        ArrayList<String> names = new ArrayList<>();
        boolean clockPlusFolderExists = false;

        // New lists on every pass, so items queued by an earlier run are not uploaded again from
        // stale lists.
        pendingDriveImages = new ArrayList<>();
        pendingDriveVideos = new ArrayList<>();
        pendingDriveFiles = new ArrayList<>();

        // Check the folder

        try
        {
            Drive.Files.List fileList = driveService.files().list();
            // Leaves out trashed files, so a trashed copy does not count as already uploaded.
            fileList.setQ("trashed = false");

            fileList = fileList.setFields("files("
                    + "id, "
                    + "name, "
                    + "size, "
                    + "createdTime, "
                    + "modifiedTime, "
                    + "starred, "
                    + "thumbnailLink, "
                    + "trashed)");

            // Lists only the app data space, not the user's visible Drive files.
            fileList.setSpaces("appDataFolder");

            FileList files = fileList.execute();

            for(com.google.api.services.drive.model.File file : files.getFiles())
            {
                names.add(file.getName());
            }

            // Set whenever the listing call returns, so the folder below is created only when
            // listing threw an IOException.
            clockPlusFolderExists = true;

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (!clockPlusFolderExists)
        {
            try
            {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                // The folder is created with no parent, and its ID is stored under
                // pref_google_drive_folder_id; the uploads in this class put their files in
                // appDataFolder instead.
                fileMetadata.setName(".clockplus_DoNotDelete");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");

                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                        .setFields("id").execute();

                System.out.println("Folder ID: " + file.getId());
                AppUtils.setStringPref(this,
                        "pref_google_drive_folder_id",
                        file.getId());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Collect hidden files that are not yet backed up

        Cursor images = databaseHelper.getHiddenFiles("Images");

        if(images != null && images.moveToFirst())
        {
            do
            {
                // HiddenFilesNewName holds the on-disk path of the hidden file and
                // HiddenFilesOldName its former name. count is the number of rows in the whole
                // cursor, so every item of one category gets the same value.
                String id = String.valueOf(images.getInt(images.getColumnIndex("HiddenFilesColumnID")));
                String path = images.getString(images.getColumnIndex("HiddenFilesNewName"));
                String name = images.getString(images.getColumnIndex("HiddenFilesOldName"));
                int isSync = images.getInt(images.getColumnIndex("HiddenFilesIsSync"));
                String count = String.valueOf(images.getCount());

                File f = new File(path);
                // Rows whose file is gone from disk are skipped. A row is queued only when no
                // remote file has its full path as its name; isSync is passed along but does not
                // filter.
                if (f.exists())
                {
                    if (!names.contains(path))
                    {
                        pendingDriveImages.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(images.moveToNext());
        }
        images.close();

        // Videos and Files go through the same steps as Images, each into its own pending list and
        // with the same full-path name check.
        Cursor videos = databaseHelper.getHiddenFiles("Videos");
        if(videos != null && videos.moveToFirst())
        {
            do
            {
                String id = String.valueOf(videos.getInt(videos.getColumnIndex("HiddenFilesColumnID")));
                String path = videos.getString(videos.getColumnIndex("HiddenFilesNewName"));
                String name = videos.getString(videos.getColumnIndex("HiddenFilesOldName"));
                int isSync = videos.getInt(videos.getColumnIndex("HiddenFilesIsSync"));
                String count = String.valueOf(videos.getCount());

                File f = new File(path);
                if (f.exists())
                {
                    if (!names.contains(path))
                    {
                        pendingDriveVideos.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(videos.moveToNext());
        }
        videos.close();

        Cursor files = databaseHelper.getHiddenFiles("Files");
        if(files != null && files.moveToFirst())
        {
            do
            {
                String id = String.valueOf(files.getInt(files.getColumnIndex("HiddenFilesColumnID")));
                String path = files.getString(files.getColumnIndex("HiddenFilesNewName"));
                String name = files.getString(files.getColumnIndex("HiddenFilesOldName"));
                int isSync = files.getInt(files.getColumnIndex("HiddenFilesIsSync"));
                String count = String.valueOf(files.getCount());

                File f = new File(path);
                if (f.exists())
                {
                    if (!names.contains(path))
                    {
                        pendingDriveFiles.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(files.moveToNext());
        }
        files.close();

        // Start the upload

        if (account != null)
        {
            // The database goes up before the files. With the Wi-Fi-only setting and no Wi-Fi,
            // nothing is uploaded, although the copy and the pending lists were still built.
            if (googleDriveOnlyOnWifi)
            {
                if (isWifiConnected())
                {
                    uploadDatabaseToDrive();
                    uploadFilesToDrive();
                }
            }
            else
            {
                uploadDatabaseToDrive();
                uploadFilesToDrive();
            }
        }
    }

    /**
     * Dropbox pass, run after the Drive pass on the same thread. It copies the database again,
     * reuses or builds the client, lists the Dropbox root and queues local files whose encoded
     * name is missing there. It uploads when a token is stored and the Wi-Fi rule allows, then
     * stops the service.
     */
    private void backupToDropbox()
    {
        databaseHelper = new DatabaseHelper(this);
        databaseFile = new File(getDatabasePath("clockplusDB").getParent() + "/" +
                BackupToCloudService.backupFileName);

        String dbPath = getDatabasePath("clockplusDB").getPath();

        File dbFile = new File(dbPath);

        try
        {
            FileUtils.copyFile(dbFile, databaseFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The client is built once per service instance and then reused, so it keeps the
        // dropboxAccessToken value from the run that built it.
        if (dropboxClient == null)
        {
            // Create Dropbox client
            DbxRequestConfig.Builder requestConfig = DbxRequestConfig
                    .newBuilder(BackupDropboxActivity.DROPBOX_CLIENT_NAME);
            // Sends the SDK's HTTP requests through an OkHttp client created with the library
            // defaults.
            requestConfig.withHttpRequestor(new OkHttp3Requestor(
                    OkHttp3Requestor.defaultOkHttpClient()));
            DbxRequestConfig dcfg = requestConfig.build();
            dropboxClient = new DbxClientV2(
                    dcfg, dropboxAccessToken);
        }

        ArrayList<String> names = new ArrayList<>();

        pendingDropboxImages = new ArrayList<>();
        pendingDropboxVideos = new ArrayList<>();
        pendingDropboxFiles = new ArrayList<>();

        // Check files in folder

        try
        {
            // listFolder("") lists the root of the app's Dropbox space. Entry names have no
            // leading slash, so they match the upload paths below without their first "/".
            for(Metadata entry : dropboxClient.files().listFolder("").getEntries())
            {
                names.add(entry.getName());
            }
        }
        catch (DbxException ex)
        {
            // A failed listing leaves names empty, so every local file that still exists is queued
            // and uploaded again with overwrite.
            ex.printStackTrace();
        }

        Cursor images = databaseHelper.getHiddenFiles("Images");

        if(images != null && images.moveToFirst())
        {
            do
            {
                String id = String.valueOf(images.getInt(images.getColumnIndex("HiddenFilesColumnID")));
                String path = images.getString(images.getColumnIndex("HiddenFilesNewName"));
                String name = images.getString(images.getColumnIndex("HiddenFilesOldName"));
                int isSync = images.getInt(images.getColumnIndex("HiddenFilesIsSync"));
                String count = String.valueOf(images.getCount());

                File f = new File(path);
                if (f.exists())
                {
                    // Uploaded images are named by their path with each "/" replaced by "><><" and
                    // "jpg" appended, so /sdcard/h/a becomes ><><sdcard><><h><><ajpg. This check
                    // must build the name exactly as uploadFilesToDropbox does, or every run
                    // uploads the file again.
                    if (!names.contains(path.replace("/", "><><") + "jpg"))
                    {
                        pendingDropboxImages.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(images.moveToNext());
        }
        images.close();

        Cursor videos = databaseHelper.getHiddenFiles("Videos");
        if(videos != null && videos.moveToFirst())
        {
            do
            {
                String id = String.valueOf(videos.getInt(videos.getColumnIndex("HiddenFilesColumnID")));
                String path = videos.getString(videos.getColumnIndex("HiddenFilesNewName"));
                String name = videos.getString(videos.getColumnIndex("HiddenFilesOldName"));
                int isSync = videos.getInt(videos.getColumnIndex("HiddenFilesIsSync"));
                String count = String.valueOf(videos.getCount());

                File f = new File(path);
                if (f.exists())
                {
                    // Videos get the suffix mp4, matching their upload path in
                    // uploadFilesToDropbox.
                    if (!names.contains(path.replace("/", "><><") + "mp4"))
                    {
                        pendingDropboxVideos.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(videos.moveToNext());
        }
        videos.close();

        Cursor files = databaseHelper.getHiddenFiles("Files");
        if(files != null && files.moveToFirst())
        {
            do
            {
                String id = String.valueOf(files.getInt(files.getColumnIndex("HiddenFilesColumnID")));
                String path = files.getString(files.getColumnIndex("HiddenFilesNewName"));
                String name = files.getString(files.getColumnIndex("HiddenFilesOldName"));
                int isSync = files.getInt(files.getColumnIndex("HiddenFilesIsSync"));
                String count = String.valueOf(files.getCount());

                File f = new File(path);
                if (f.exists())
                {
                    // Other files get no suffix, only the slash replacement, matching their upload
                    // path.
                    if (!names.contains(path.replace("/", "><><")))
                    {
                        pendingDropboxFiles.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(files.moveToNext());
        }
        files.close();

        // Start the upload

        if (!dropboxAccessToken.equals(""))
        {
            // The listing and pending lists above are built even when the token is empty; only the
            // uploads depend on it.
            if (dropboxOnlyOnWifi)
            {
                if (isWifiConnected())
                {
                    if (dropboxClient!=null)
                    {
                        uploadDatabaseToDropbox();
                        uploadFilesToDropbox();
                    }
                }
            }
            else
            {
                if (dropboxClient!=null)
                {
                    uploadDatabaseToDropbox();
                    uploadFilesToDropbox();
                }
            }
        }

        // Ends the service after the Dropbox pass, whether or not anything was uploaded.
        stopSelf();
    }

    /**
     * Replaces the Drive copy of the database. Drive identifies files by ID and allows duplicate
     * names, so the previous copy is deleted by its stored ID before a new one is created and its
     * ID saved. A failed delete is only printed and creation still runs; a failed create leaves
     * the stored ID unchanged.
     */
    private void uploadDatabaseToDrive()
    {
        // Delete existing file if any
        try
        {
            String databasefileId = AppUtils.getStringPref(this,
                    "pref_google_drive_database_file_id", "");
            if(!databasefileId.equals(""))
            {
                driveService.files().delete(databasefileId).execute();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            // The Drive name is the copy's file name, clockplusDB.txt with the default
            // backupFileName.
            fileMetadata.setName(databaseFile.getName());

            FileContent mediaContent = new FileContent("*/*", databaseFile);

            com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();

            // Save the database file ID
            AppUtils.setStringPref(this,
                    "pref_google_drive_database_file_id", file.getId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the database copy to /clockplusDB.txt under the default name. WriteMode.OVERWRITE
     * replaces the earlier upload at that path, so no separate delete is needed. The stream is
     * closed by try-with-resources, and failures are only logged.
     */
    private void uploadDatabaseToDropbox()
    {
        try (FileInputStream fileInputStream = new FileInputStream(databaseFile))
        {
            UploadBuilder uploadBuilder = dropboxClient.files().uploadBuilder("/" + databaseFile.getName());
            uploadBuilder.withMode(WriteMode.OVERWRITE);
            uploadBuilder.uploadAndFinish(fileInputStream);
        }
        catch (DbxException | IOException ex)
        {
            Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
        }
    }

    /**
     * Uploads each pending Drive item with its full local path as the file name, which is the name
     * backupToGoogleDrive checks on the next run. The sync status is set to 1 only after create
     * returns, so an item whose upload throws keeps its status.
     */
    private void uploadFilesToDrive()
    {
        for(HiddenFileItem image : pendingDriveImages)
        {
            try
            {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                fileMetadata.setName(image.getPath());

                FileContent mediaContent = new FileContent("image/*", new File(image.getPath()));

                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

                System.out.println("File ID: " + file.getId());

                databaseHelper.setSyncStatus(image.getId(), 1);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        for(HiddenFileItem video : pendingDriveVideos)
        {
            try
            {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                fileMetadata.setName(video.getPath());

                FileContent mediaContent = new FileContent("video/*", new File(video.getPath()));

                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

                System.out.println("File ID: " + file.getId());

                databaseHelper.setSyncStatus(video.getId(), 1);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        for(HiddenFileItem file : pendingDriveFiles)
        {
            try
            {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                fileMetadata.setName(file.getPath());

                FileContent mediaContent = new FileContent("*/*", new File(file.getPath()));

                com.google.api.services.drive.model.File f = driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

                System.out.println("File ID: " + f.getId());

                databaseHelper.setSyncStatus(file.getId(), 1);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads each pending Dropbox item under its encoded path, overwriting any file already
     * there, and sets its sync status to 1 only after the upload finishes. It calls stopSelf at
     * the end, and backupToDropbox calls it again when this returns.
     */
    private void uploadFilesToDropbox()
    {
        for(HiddenFileItem image : pendingDropboxImages)
        {
            try (FileInputStream fileInputStream = new FileInputStream(image.getPath()))
            {
                // The name built here must match the one backupToDropbox checks: slashes become
                // "><><", then the jpg suffix is added.
                UploadBuilder uploadBuilder = dropboxClient.files().uploadBuilder("/" + image.getPath().replace("/",
                        "><><") + "jpg");
                uploadBuilder.withMode(WriteMode.OVERWRITE);
                uploadBuilder.uploadAndFinish(fileInputStream);

                // Update database
                databaseHelper.setSyncStatus(image.getId(), 1);
            }
            catch (DbxException | IOException ex)
            {
                Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
            }
        }

        for(HiddenFileItem video : pendingDropboxVideos)
        {
            try (FileInputStream fileInputStream = new FileInputStream(video.getPath()))
            {
                UploadBuilder uploadBuilder = dropboxClient.files().uploadBuilder("/" + video.getPath().replace("/",
                        "><><") + "mp4");
                uploadBuilder.withMode(WriteMode.OVERWRITE);
                uploadBuilder.uploadAndFinish(fileInputStream);

                // Update database
                databaseHelper.setSyncStatus(video.getId(), 1);
            }
            catch (DbxException | IOException ex)
            {
                Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
            }
        }

        for(HiddenFileItem file : pendingDropboxFiles)
        {
            try (FileInputStream fileInputStream = new FileInputStream(file.getPath()))
            {
                UploadBuilder uploadBuilder = dropboxClient.files().uploadBuilder("/" + file.getPath().replace("/",
                        "><><"));
                uploadBuilder.withMode(WriteMode.OVERWRITE);
                uploadBuilder.uploadAndFinish(fileInputStream);

                // Update database
                databaseHelper.setSyncStatus(file.getId(), 1);

            }
            catch (DbxException | IOException ex)
            {
                Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
            }
        }

        stopSelf();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Runs on the main thread. It reads the settings, posts the foreground notification, makes the
     * quick checks and hands the network work to a new thread. Every path returns START_STICKY, so
     * the system may restart the service with a null intent, which the manual flag below treats as
     * an automatic run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Read on every start, so a change in settings applies from the next run.
        googleDriveOnlyOnWifi = AppUtils.getBooleanPref(this,
                "pref_google_drive_only_on_wifi", false);
        
        dropboxOnlyOnWifi = AppUtils.getBooleanPref(this,
                "pref_dropbox_only_on_wifi", false);

        // Android 8.0
        createServiceNotificationChannel();

        // Start the service in the foreground
        Intent notificationIntent = new Intent(this, NavigationActivity.class);
        // Tapping the notification opens NavigationActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this, "com.ixlevik.clockplus.service");
        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(getString(R.string.strSyncing));
        notification.setSmallIcon(R.mipmap.ic_launcher);
        // Shows an indeterminate bar: with the last argument true, the 100 and 0 are not shown as
        // a progress value.
        notification.setProgress(100, 0, true);
        notification.setContentIntent(pendingIntent);

        // Called before any early return, so every path posts the notification before stopSelf.
        startForeground(1, notification.build());

        // Check whether syncing may run
        if (!AppUtils.isSyncAllowed(this))
        {
            // The service still returns START_STICKY after stopping itself here.
            stopSelf();
            return Service.START_STICKY;
        }

        // Stop when both services are limited to Wi-Fi and Wi-Fi is off
        if (googleDriveOnlyOnWifi && dropboxOnlyOnWifi)
        {
            // The service can stop here only when both services are limited to Wi-Fi; with just
            // one limited, each backup method checks Wi-Fi again before its upload.
            if (!isWifiConnected())
            {
                stopSelf();
                return Service.START_STICKY;
            }
        }

        // Read the stored Dropbox access token
        if ((dropboxAccessToken = AppUtils.getStringPref(this,
                BackupDropboxActivity.PREF_DROPBOX_ACCESS_TOKEN, "")) == null)
        {
            // Keeps the token non-null, so the equals calls below and in backupToDropbox cannot
            // throw on it.
            dropboxAccessToken = "";
        }

        // Stop when neither Google Drive nor Dropbox is set up
        if (GoogleSignIn.getLastSignedInAccount(this) == null && dropboxAccessToken.equals(""))
        {
            stopSelf();
            return Service.START_STICKY;
        }

        // Taken from the start intent. When true, both passes run whatever the auto-backup
        // preferences say; those default to true when unset.
        final boolean manual = intent != null && intent.getBooleanExtra("manual", false);
        // The two passes run one after the other on this thread, so they take turns with
        // databaseFile and databaseHelper and never overlap within one run.
        Runnable r = () ->
        {
            if (manual || AppUtils.getBooleanPref(this, "pref_google_drive_auto_backup", true))
            {
                backupToGoogleDrive();
            }
            if (manual || AppUtils.getBooleanPref(this, "pref_dropbox_auto_backup", true))
            {
                backupToDropbox();
            }
            else
            {
                // With the Dropbox pass skipped this is the only stop, since the Drive pass never
                // stops the service.
                stopSelf();
            }
        };

        // Each start creates its own thread, and every such thread works on this instance's
        // fields.
        Thread t = new Thread(r);
        t.start();

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so the service accepts no binding and works only as a started service.
        return null;
    }
}
