/*
 * Robolectric tests for BackupToCloudService that treat the cache subfolders drive and dropbox as
 * what each cloud received. Each test sets sign-in state and preferences, then starts the service
 * through run, which waits until the service stops itself, and then counts or reads the files in
 * those folders. The cases cover a full upload to both clouds, a rerun that sends nothing twice,
 * the checks that stop an upload, and how the two auto-backup switches and a manual sync pick the
 * targets.
 */
package com.ixlevik.clockplus.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.ixlevik.clockplus.activities.BackupScreens;
import com.ixlevik.clockplus.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupToCloudServiceTest {

    private Context app;
    private File drive, dropbox, hidden;

    @Before
    public void setUp() throws Exception {
        // BackupScreens.prepare supplies the context, and hidden is the folder whose three files
        // a.jpg, b.mp4 and c.txt the assertions expect in the backups.
        app = BackupScreens.prepare();
        drive = new File(app.getCacheDir(), "drive");
        dropbox = new File(app.getCacheDir(), "dropbox");
        hidden = BackupScreens.HIDDEN;
    }

    /**
     * Google sign-in is attempted only when google is true, but the Dropbox token preference is
     * always written, either as "token" or as an empty string, so each call also replaces a token
     * left by an earlier call.
     */
    private void signIn(boolean google, boolean dropboxToken) {
        if (google) {
            GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        }
        AppUtils.setStringPref(app, "PREF_DROPBOX_ACCESS_TOKEN", dropboxToken ? "token" : "");
    }

    public static BackupToCloudService run() throws InterruptedException {
        return run(null);
    }

    private static BackupToCloudService run(Intent intent) throws InterruptedException {
        // The service is created and started with flags 0 and start id 1, then polled every 10 ms
        // for at most 1000 rounds (about 10 seconds) until it has called stopSelf. The extra 100
        // ms pause gives work still finishing after that call time to land, and the assertion
        // fails the test if the service never stopped.
        BackupToCloudService service = Robolectric.buildService(BackupToCloudService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    /**
     * File.list returns null when the folder does not exist, as for a cloud that was never written
     * to, so that case counts as an empty list.
     */
    private List<String> names(File dir) {
        String[] names = dir.list();
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    /**
     * Sums the BackupScreens.sync values for the three hidden files; after one full backup the
     * first test expects 3.
     */
    private int synced() {
        return BackupScreens.sync("a.jpg") + BackupScreens.sync("b.mp4") + BackupScreens.sync("c.txt");
    }

    @Test
    public void uploadsDatabaseAndHiddenFilesToBothCloudsOnce() throws Exception {
        signIn(true, true);
        BackupToCloudService service = run();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Dropbox names carry the full hidden path with each slash replaced by the marker string.
        // The jpg and mp4 names get their extension appended again while c.txt does not, and the
        // database goes up as clockplusDB.txt.
        String a = new File(hidden, "a.jpg").getPath().replace("/", "><><");
        assertTrue(names(dropbox).containsAll(Arrays.asList("clockplusDB.txt", a + "jpg",
                new File(hidden, "b.mp4").getPath().replace("/", "><><") + "mp4",
                new File(hidden, "c.txt").getPath().replace("/", "><><"))));
        // Drive files are concatenated and searched for JSON name fields, which hold the plain,
        // unreplaced path for hidden files.
        String driveText = "";
        for (String n : names(drive)) {
            driveText += BackupScreens.read(drive, n);
        }
        assertTrue(driveText.contains("\"name\":\"" + new File(hidden, "c.txt").getPath() + "\""));
        assertTrue(driveText.contains("\"name\":\"clockplusDB.txt\""));
        assertEquals(8, names(drive).size());
        assertEquals(3, synced());

        // Overwriting the Dropbox copy with "old" and running again shows that an upload already
        // present is not redone: the content stays "old" and Drive still holds 8 files.
        Files.write(new File(dropbox, a + "jpg").toPath(), "old".getBytes());
        run();
        assertEquals("old", BackupScreens.read(dropbox, a + "jpg"));
        assertEquals(8, names(drive).size());
    }

    @Test
    public void stopsWithoutUploadWhenNotAllowed() throws Exception {
        // Nobody is signed in here, so the run must stop without writing to either cloud.
        run();
        assertEquals(0, names(drive).size() + names(dropbox).size());

        signIn(true, true);
        AppUtils.setBooleanPref(app, "pref_google_drive_only_on_wifi", true);
        AppUtils.setBooleanPref(app, "pref_dropbox_only_on_wifi", true);
        run();
        assertEquals(0, names(drive).size() + names(dropbox).size());

        // With only Drive still limited to Wi-Fi, a disconnected mobile network blocks both
        // clouds. Once it is connected, Dropbox gets the database plus three hidden files, 4 in
        // all, and Drive gets nothing.
        AppUtils.setBooleanPref(app, "pref_dropbox_only_on_wifi", false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        run();
        assertEquals(0, names(drive).size() + names(dropbox).size());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        run();
        assertEquals(0, names(drive).size());
        assertEquals(4, names(dropbox).size());
    }

    @Test
    public void automaticBackupStartsOnlyWhenASwitchIsOn() {
        // Each getNextStartedService call takes one intent off the queue, so each check sees only
        // the start caused by the startSync just before it. With both switches off an automatic
        // start launches nothing, a manual one still starts the service, and one switch on is
        // enough.
        AppUtils.setBooleanPref(app, "pref_google_drive_auto_backup", false);
        AppUtils.setBooleanPref(app, "pref_dropbox_auto_backup", false);
        AppUtils.startSync(app, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AppUtils.startSync(app, true);
        assertEquals(BackupToCloudService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AppUtils.setBooleanPref(app, "pref_dropbox_auto_backup", true);
        AppUtils.startSync(app, false);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Starts the backup as startSync does and returns the file counts of Drive and Dropbox. */
    private String backUp(boolean manual) throws InterruptedException {
        // Passing the queued intent to run gives the service whatever extras startSync put on it.
        AppUtils.startSync(app, manual);
        run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        return names(drive).size() + " " + names(dropbox).size();
    }

    @Test
    public void automaticBackupGoesOnlyToTheCloudsWhoseSwitchIsOnAndSyncNowToBoth() throws Exception {
        signIn(true, true);
        AppUtils.setBooleanPref(app, "pref_google_drive_auto_backup", false);
        // With Drive's switch off, only Dropbox receives its 4 files.
        assertEquals("0 4", backUp(false));

        AppUtils.setBooleanPref(app, "pref_google_drive_auto_backup", true);
        AppUtils.setBooleanPref(app, "pref_dropbox_auto_backup", false);
        // With Drive on, Dropbox off and the Dropbox database copy deleted, Drive gets its 8 files
        // while Dropbox stays at 3 because it is not touched.
        new File(dropbox, "clockplusDB.txt").delete();
        assertEquals("8 3", backUp(false));

        AppUtils.setBooleanPref(app, "pref_google_drive_auto_backup", false);
        // A manual sync ignores both switches: it puts the database back on Dropbox (4 files)
        // while Drive stays at 8.
        assertEquals("8 4", backUp(true));
    }
}
