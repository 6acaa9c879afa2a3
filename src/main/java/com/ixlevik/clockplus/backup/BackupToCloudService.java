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
import b.a.a.g0.i.d0;
import b.a.a.g0.i.l0;
import b.a.a.g0.i.y;
import b.a.a.j;
import b.a.a.m;
import b.c.b.a.c.g_2;
import b.c.b.b.a.a_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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

public class BackupToCloudService extends Service
{
    private a_2 driveService;
    private b.a.a.g0.a_2 dropboxClient;
    /**
     * This is the name of the database copy in the databases directory and the name it is uploaded
     * under.
     */
    public static String backupFileName = "clockplusDB.txt";

    private String dropboxFolder;
    private boolean googleDriveOnlyOnWifi = false;
    private boolean dropboxOnlyOnWifi = false;

    /**
     * These are filled by each backup run and then read by the upload methods.
     */
    private ArrayList<HiddenFileItem> pendingDriveImages = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDriveVideos = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDriveFiles = new ArrayList<>();

    private ArrayList<HiddenFileItem> pendingDropboxImages = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDropboxVideos = new ArrayList<>();
    private ArrayList<HiddenFileItem> pendingDropboxFiles = new ArrayList<>();

    private File databaseFile;
    private DatabaseHelper databaseHelper;

    /**
     * Returns false when the system reports no Wi-Fi network at all.
     */
    private boolean isWifiConnected()
    {
        boolean isWifiConnected = false;

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo NW = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (NW != null)
        {
            isWifiConnected = NW.isConnected();
        }

        return isWifiConnected;
    }

    private void createServiceNotificationChannel()
    {
        // Channels exist only from API 26. The channel ID must match the one given to the
        // notification builder in onStartCommand.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel chan = new NotificationChannel("com.ixlevik.clockplus.service",
                    "com.ixlevik.calculatorplus.service.channel", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }

    }

    private void backupToGoogleDrive()
    {
        databaseHelper = new DatabaseHelper(this);
        databaseFile = new File(Environment.getDataDirectory() + "/data/" + getPackageName() + "/databases/" +
                BackupToCloudService.backupFileName);

        String dbPath = getDatabasePath("clockplusDB").getPath();

        File dbFile = new File(dbPath);

        try
        {
            // The upload reads this copy, not the live database file. If the copy throws, the
            // error is only printed and the upload still uses whatever file is already at
            // databaseFile.
            g.a.a.b.a_2.b(dbFile, databaseFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        GoogleSignInAccount acc = com.google.android.gms.auth.api.signin.a_2.c(this);
        if (acc!=null)
        {
            b.c.b.a.b.c.a.b.a.a_2 credential =
                    b.c.b.a.b.c.a.b.a.a_2.d(this,
                            Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));

            credential.c(acc.n());

            driveService =
                    new a_2.a_3(b.c.b.a.a.a.b.a_2.a(),
                            new b.c.b.a.d.j.a_2(), credential)
                            .i(getString(R.string.app_name)).h();
        }

        // driveService is an instance field. A client built on an earlier start of this instance
        // passes this check even when acc is null now, but the upload below still requires acc.
        if (driveService == null)
        {
            return;
        }

        ArrayList<String> names = new ArrayList<>();
        boolean clockPlusFolderExists = false;

        // Rebuilt on every run so that items from a previous run are not uploaded twice.
        pendingDriveImages = new ArrayList<>();
        pendingDriveVideos = new ArrayList<>();
        pendingDriveFiles = new ArrayList<>();

        // Check the folder

        try
        {
            a_2.b_2.d_2 fileList = driveService.m().e();
            // Only non-trashed entries in appDataFolder are listed, the same space the uploads
            // below are placed in.
            fileList.C("trashed = false");

            fileList = fileList.B("files("
                    + "id, "
                    + "name, "
                    + "size, "
                    + "createdTime, "
                    + "modifiedTime, "
                    + "starred, "
                    + "thumbnailLink, "
                    + "trashed)");

            fileList.E("appDataFolder");

            b.c.b.b.a.c.b_2 files = fileList.h();

            for(b.c.b.b.a.c.a_2 file : files.k())
            {
                names.add(file.o());
            }

            // This flag means the listing succeeded, whatever it returned. The folder below is
            // created only when the listing threw.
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
                b.c.b.b.a.c.a_2 fileMetadata = new b.c.b.b.a.c.a_2();
                // Its ID is stored in pref_google_drive_folder_id.
                fileMetadata.t(".clockplus_DoNotDelete");
                fileMetadata.s("application/vnd.google-apps.folder");

                b.c.b.b.a.c.a_2 file = driveService.m().a(fileMetadata)
                        .B("id").h();

                System.out.println("Folder ID: " + file.k());
                AppUtils.setPreference(this,
                        "pref_google_drive_folder_id",
                        file.k());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Collect hidden files that are not yet backed up

        Cursor images = databaseHelper.getHiddenFiles("Images");

        // A null or empty cursor skips this category.
        if(images != null && images.moveToFirst())
        {
            do
            {
                String id = String.valueOf(images.getInt(images.getColumnIndex("HiddenFilesColumnID")));
                String path = images.getString(images.getColumnIndex("HiddenFilesNewName"));
                String name = images.getString(images.getColumnIndex("HiddenFilesOldName"));
                int isSync = images.getInt(images.getColumnIndex("HiddenFilesIsSync"));
                // This is the cursor's total row count, not a position, so every item from one
                // cursor carries the same value; for example, 3 rows give "3" on each.
                String count = String.valueOf(images.getCount());

                File f = new File(path);
                if (f.exists())
                {
                    // A row is queued only if its local file still exists and its path is not
                    // among the listed remote names. Rows whose file is missing are skipped and
                    // keep their sync status.
                    if (!names.contains(path))
                    {
                        pendingDriveImages.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(images.moveToNext());
        }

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

        // Start the upload

        if (acc != null)
        {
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

    private void backupToDropbox()
    {
        databaseHelper = new DatabaseHelper(this);
        databaseFile = new File(Environment.getDataDirectory() + "/data/" + getPackageName() + "/databases/" +
                BackupToCloudService.backupFileName);

        String dbPath = getDatabasePath("clockplusDB").getPath();

        File dbFile = new File(dbPath);

        try
        {
            g.a.a.b.a_2.b(dbFile, databaseFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The client is built once per service instance and then reused, so it keeps the
        // dropboxFolder value from the run that built it.
        if (dropboxClient == null)
        {
            // Create Dropbox client
            b.a.a.m.b_2 requestConfig = m
                    .e(BackupDropboxActivity.DROPBOX_CLIENT_NAME);
            requestConfig.b(new b.a.a.b0.b_2(
                    b.a.a.b0.b_2.f()));
            m dcfg = requestConfig.a();
            dropboxClient = new b.a.a.g0.a_2(
                    dcfg, dropboxFolder);
        }

        ArrayList<String> names = new ArrayList<>();

        pendingDropboxImages = new ArrayList<>();
        pendingDropboxVideos = new ArrayList<>();
        pendingDropboxFiles = new ArrayList<>();

        // Check files in folder

        try
        {
            // If the listing throws, names stays empty and every existing local file is queued.
            for(y entry : dropboxClient.a().f("").a())
            {
                names.add(entry.a());
            }
        }
        catch (j ex)
        {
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
                    if (!names.contains(path))
                    {
                        pendingDropboxImages.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(images.moveToNext());
        }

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
                        pendingDropboxVideos.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(videos.moveToNext());
        }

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
                        pendingDropboxFiles.add(new HiddenFileItem(id, AppUtils.getFileName(path), path,
                                count, name, isSync));
                    }
                }
            }
            while(files.moveToNext());
        }

        // Start the upload

        if (!dropboxFolder.equals(""))
        {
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

        // This runs after the Drive backup on the same thread, so the service stops once both are
        // done, including when nothing was uploaded.
        stopSelf();
    }

    /**
     * Deletes the previous database upload by its stored ID, then uploads a new one and stores
     * that ID. A failed delete is only printed, and the upload still runs.
     */
    private void uploadDatabaseToDrive()
    {
        // Delete existing file if any
        try
        {
            String databasefileId = AppUtils.getPreference(this,
                    "pref_google_drive_database_file_id", "");
            // An empty ID means no database upload has been recorded yet, so there is nothing to
            // delete.
            if(!databasefileId.equals(""))
            {
                driveService.m().c(databasefileId).h();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            b.c.b.b.a.c.a_2 fileMetadata = new b.c.b.b.a.c.a_2();
            fileMetadata.u(Collections.singletonList("appDataFolder"));
            fileMetadata.t(databaseFile.getName());

            g_2 mediaContent = new g_2("*/*", databaseFile);

            b.c.b.b.a.c.a_2 file = driveService.m().b(fileMetadata, mediaContent)
                    .B("id")
                    .h();

            // Save the database file ID
            AppUtils.setPreference(this,
                    "pref_google_drive_database_file_id", file.k());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void uploadDatabaseToDropbox()
    {
        try
        {
            FileInputStream fileInputStream = new FileInputStream(databaseFile);

            // The database goes to the root under its own name, e.g. "/clockplusDB.txt".
            d0 um = dropboxClient.a().h("/" + databaseFile.getName());
            um.d(l0.d);
            um.b(fileInputStream);
        }
        catch (j | IOException ex)
        {
            Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
        }
    }

    private void uploadFilesToDrive()
    {
        for(HiddenFileItem image : pendingDriveImages)
        {
            try
            {
                b.c.b.b.a.c.a_2 fileMetadata = new b.c.b.b.a.c.a_2();
                fileMetadata.u(Collections.singletonList("appDataFolder"));
                // The Drive name is the full local path. That is what names.contains(path)
                // compares against, so a file uploaded in an earlier run is not queued again.
                fileMetadata.t(image.getPath());

                g_2 mediaContent = new g_2("image/*", new File(image.getPath()));

                b.c.b.b.a.c.a_2 file = driveService.m().b(fileMetadata, mediaContent)
                        .B("id")
                        .h();

                System.out.println("File ID: " + file.k());

                // The sync status is set only after the upload call returns without throwing. A
                // failed item keeps its old status.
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
                b.c.b.b.a.c.a_2 fileMetadata = new b.c.b.b.a.c.a_2();
                fileMetadata.u(Collections.singletonList("appDataFolder"));
                fileMetadata.t(video.getPath());

                g_2 mediaContent = new g_2("video/*", new File(video.getPath()));

                b.c.b.b.a.c.a_2 file = driveService.m().b(fileMetadata, mediaContent)
                        .B("id")
                        .h();

                System.out.println("File ID: " + file.k());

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
                b.c.b.b.a.c.a_2 fileMetadata = new b.c.b.b.a.c.a_2();
                fileMetadata.u(Collections.singletonList("appDataFolder"));
                fileMetadata.t(file.getPath());

                g_2 mediaContent = new g_2("*/*", new File(file.getPath()));

                b.c.b.b.a.c.a_2 f = driveService.m().b(fileMetadata, mediaContent)
                        .B("id")
                        .h();

                System.out.println("File ID: " + f.k());

                databaseHelper.setSyncStatus(file.getId(), 1);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void uploadFilesToDropbox()
    {
        for(HiddenFileItem image : pendingDropboxImages)
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(image.getPath());
                // The remote name is "/" plus the path with every "/" turned into "><><", then
                // "jpg" appended. For example, "/x/y.png" becomes "/><><x><><y.pngjpg". Videos get
                // "mp4" appended, and other files nothing.
                d0 um = dropboxClient.a().h("/" + image.getPath().replace("/",
                        "><><") + "jpg");
                um.d(l0.d);
                um.b(fileInputStream);

                // Update database
                databaseHelper.setSyncStatus(image.getId(), 1);
            }
            catch (j | IOException ex)
            {
                Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
            }
        }

        for(HiddenFileItem video : pendingDropboxVideos)
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(video.getPath());
                d0 um = dropboxClient.a().h("/" + video.getPath().replace("/",
                        "><><") + "mp4");
                um.d(l0.d);
                um.b(fileInputStream);

                // Update database
                databaseHelper.setSyncStatus(video.getId(), 1);
            }
            catch (j | IOException ex)
            {
                Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
            }
        }

        for(HiddenFileItem file : pendingDropboxFiles)
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(file.getPath());
                d0 um = dropboxClient.a().h("/" + file.getPath().replace("/",
                        "><><"));
                um.d(l0.d);
                um.b(fileInputStream);

                // Update database
                databaseHelper.setSyncStatus(file.getId(), 1);

            }
            catch (j | IOException ex)
            {
                Log.d("DROPBOX_UL_EXCEPTION", ex.toString());
            }
        }

        // The service is stopped both here and again at the end of backupToDropbox.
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
     * The Wi-Fi-only options are re-read on every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        googleDriveOnlyOnWifi = AppUtils.getBooleanPreference(this,
                "pref_google_drive_only_on_wifi", false);
        
        dropboxOnlyOnWifi = AppUtils.getBooleanPreference(this,
                "pref_dropbox_only_on_wifi", false);

        // Android 8.0
        createServiceNotificationChannel();

        // Start the service in the foreground
        Intent notificationIntent = new Intent(this, NavigationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        androidx.core.app.g_2.d_2 notification =
                new androidx.core.app.g_2.d_2(this, "com.ixlevik.clockplus.service");
        notification.i(getString(R.string.app_name));
        notification.h(getString(R.string.strSyncing));
        notification.n(R.mipmap.ic_launcher);
        notification.m(100, 0, true);
        notification.g(pendingIntent);

        // startForeground comes before every early stopSelf, so each start path posts the
        // notification first. The notification ID must be nonzero.
        startForeground(1, notification.b());

        // Check whether syncing may run
        if (!AppUtils.isSyncAllowed(this))
        {
            stopSelf();
            return Service.START_STICKY;
        }

        // Stop when both services are limited to Wi-Fi and Wi-Fi is off
        if (googleDriveOnlyOnWifi && dropboxOnlyOnWifi)
        {
            if (!isWifiConnected())
            {
                stopSelf();
                return Service.START_STICKY;
            }
        }

        // Read the stored Dropbox setting
        if ((dropboxFolder = AppUtils.getPreference(this,
                BackupDropboxActivity.PREF_DROPBOX_FOLDER, "")) == null)
        {
            dropboxFolder = "";
        }

        // Stop when neither Google Drive nor Dropbox is set up
        if (com.google.android.gms.auth.api.signin.a_2.c(this) == null && dropboxFolder.equals(""))
        {
            stopSelf();
            return Service.START_STICKY;
        }

        // The network work runs off the main thread. Drive finishes completely before Dropbox
        // starts.
        Runnable r = () ->
        {
            backupToGoogleDrive();
            backupToDropbox();
        };

        Thread t = new Thread(r);
        t.start();

        // START_STICKY is returned on every path, including after stopSelf.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
}
