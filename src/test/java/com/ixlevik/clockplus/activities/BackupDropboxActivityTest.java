/*
 * Runs the same scenarios against the Dropbox backup screen. Its cloud is the cache-dir folder set
 * through the clockplus.dropbox.dir property, and its signed-in state is the access token
 * preference. Compared with the Drive tests, login finishes across a pause and resume instead of
 * an activity result, and the email shown is kept from the first sign-in. A full restore also
 * leaves the flags at 0, and a missing cloud database ends in a toast.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.BackupScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.backup.BackupToCloudService;
import com.ixlevik.clockplus.backup.BackupToCloudServiceTest;
import com.ixlevik.clockplus.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupDropboxActivityTest {

    private Context app;
    private File dropbox;
    private ActivityController<BackupDropboxActivity> controller;
    private BackupDropboxActivity screen;

    @Before
    public void setUp() throws Exception {
        app = prepare();
        // This is the same folder that prepare names in clockplus.dropbox.dir, so the tests can
        // count or delete the cloud copies directly.
        dropbox = new File(app.getCacheDir(), "dropbox");
    }

    private void open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(BackupDropboxActivity.class, intent).setup();
        screen = controller.get();
        loaded();
    }

    /**
     * Pauses and resumes the same instance without rebuilding it; this is how the screen notices a
     * login finished outside it.
     */
    private void reopen() throws InterruptedException {
        controller.pause().resume();
        loaded();
    }

    private void signedInWithBackups() throws InterruptedException {
        // The signed-in state is this token preference, as logoutSignsOut shows by expecting it
        // cleared; the backup run then fills the Dropbox folder.
        AppUtils.setStringPref(app, BackupDropboxActivity.accessTokenPrefKey, "token");
        BackupToCloudServiceTest.run();
        open(new Intent(app, BackupDropboxActivity.class));
    }

    private String email() {
        return ((TextView) screen.findViewById(R.id.textViewEmailID)).getText().toString();
    }

    @Test
    public void loginFromTheDrawerShowsEmailOnceSwitchesAndBackups() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.layBackupDropbox).performClick();
        open(shadowOf(main).getNextStartedActivity());
        // After the login click, one reopen before the backup run picks up the login, and one
        // after it loads the three backups.
        screen.findViewById(R.id.btnLogin).performClick();
        reopen();
        BackupToCloudServiceTest.run();
        reopen();
        assertEquals("box@example.com", email());
        assertEquals(View.GONE, screen.findViewById(R.id.btnLogin).getVisibility());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switchAutoBackup)).isChecked());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.switchWiFi)).isChecked());
        assertEquals(3, list(screen).getAdapter().getCount());
        assertTrue((name(screen, 0) + name(screen, 1) + name(screen, 2)).matches("(a.jpg|b.mp4|c.txt){3}"));
        assertTrue(((TextView) row(screen, 0).findViewById(R.id.textViewTimeStamp)).getText().toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // Changing the email property and opening a new screen must still show the first email, so
        // the address shown is the one kept from the first sign-in.
        System.setProperty("clockplus.dropbox.email", "other@example.com");
        open(new Intent(app, BackupDropboxActivity.class));
        assertEquals("box@example.com", email());
    }

    @Test
    public void switchesKeepTheirPreferencesAndSyncStartsTheService() throws Exception {
        signedInWithBackups();
        screen.findViewById(R.id.switchAutoBackup).performClick();
        screen.findViewById(R.id.switchWiFi).performClick();
        // These are the Dropbox keys; the Drive test checks the pref_google_drive_ pair for the
        // same switches.
        assertFalse(AppUtils.getBooleanPref(app, "pref_dropbox_auto_backup", true));
        assertTrue(AppUtils.getBooleanPref(app, "pref_dropbox_only_on_wifi", false));
        open(new Intent(app, BackupDropboxActivity.class));
        assertFalse(((SwitchCompat) screen.findViewById(R.id.switchAutoBackup)).isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switchWiFi)).isChecked());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(screen).clickMenuItem(R.id.action_sync);
        assertEquals(BackupToCloudService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void restoreDecodesNamesBackToTheHiddenPaths() throws Exception {
        signedInWithBackups();
        for (String[] f : FILES) {
            forget(f[0]);
        }
        screen.findViewById(R.id.layRestore).performClick();
        confirm();
        for (String[] f : FILES) {
            assertEquals(f[0], read(HIDDEN, f[0]));
            // Unlike Drive, a full restore here leaves each restored row's flag at 0.
            assertEquals(0, sync(f[0]));
        }
    }

    @Test
    public void selectedBackupsAreRestoredToTheOpenFolderOrDeleted() throws Exception {
        signedInWithBackups();
        for (int i = 0; i < 3; i++) {
            list(screen).setItemChecked(i, true);
        }
        screen.findViewById(R.id.action_restore).performClick();
        loaded();
        assertEquals("a.jpg", read(OPEN, "a.jpg.jpg"));
        assertEquals("b.mp4", read(OPEN, "b.mp4.mp4"));
        assertEquals("c.txt", read(OPEN, "c.txt"));

        String gone = name(screen, 0);
        list(screen).setItemChecked(0, true);
        screen.findViewById(R.id.action_delete).performClick();
        confirm();
        assertEquals(2, list(screen).getAdapter().getCount());
        // Three files remain in the Dropbox folder after one of the three backups is deleted.
        assertEquals(3, dropbox.list().length);
        assertEquals(0, sync(gone));
        assertEquals(2, sync("a.jpg") + sync("b.mp4") + sync("c.txt"));
    }

    @Test
    public void logoutSignsOut() throws Exception {
        signedInWithBackups();
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        confirm();
        assertEquals("", AppUtils.getStringPref(app, BackupDropboxActivity.accessTokenPrefKey, "x"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layRestore).getVisibility());
    }

    @Test
    public void restoreWithoutACloudDatabaseKeepsTheLocalOne() throws Exception {
        signedInWithBackups();
        // Only the database file named by backupFileName is removed; the media copies stay. The
        // restore still brings nothing back: a.jpg stays missing, b.mp4 keeps flag 1, and a toast
        // reports the failure.
        new File(dropbox, BackupToCloudService.backupFileName).delete();
        forget("a.jpg");
        screen.findViewById(R.id.layRestore).performClick();
        confirm();
        assertEquals(-1, sync("a.jpg"));
        assertEquals(1, sync("b.mp4"));
        assertEquals("Failed to load backup files.", ShadowToast.getTextOfLatestToast());

        // The toast record is cleared and a new screen is opened, so the second check proves the
        // failure repeats on a fresh instance rather than reading the old toast.
        ShadowToast.reset();
        open(new Intent(app, BackupDropboxActivity.class));
        screen.findViewById(R.id.layRestore).performClick();
        confirm();
        assertEquals("Failed to load backup files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginBelowAndroid6SignsIn() throws Exception {
        open(new Intent(app, BackupDropboxActivity.class));
        // With SDK_INT below 23 the login needs no permission step; after a reopen the login
        // button is hidden, which shows the sign-in finished.
        clickBelowAndroid6(screen.findViewById(R.id.btnLogin));
        reopen();
        assertEquals(View.GONE, screen.findViewById(R.id.btnLogin).getVisibility());
    }
}
