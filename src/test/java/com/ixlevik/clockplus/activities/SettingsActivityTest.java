/*
 * Tests SettingsActivity. Its rows open the PIN, question and language screens, mail feedback, the
 * privacy page and the About dialog. The device-admin row asks through AdminReceiver, and its
 * switch follows the admin state on resume. Restore moves every hidden file back to the public
 * clockplus folder. Capturing the AsyncTask's work on a list splits the restore in two, so the
 * progress dialog is checked before the copy and the folders after it.
 */
package com.ixlevik.clockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AdminReceiver;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NATIVE graphics lets Bitmap.compress produce a real PNG for the restore test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the controller rather than the activity, so the admin test can pause and resume it.
     */
    private ActivityController<SettingsActivity> open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
    }

    /**
     * Idles so posted work runs, then returns the intent the click started, or null.
     */
    private Intent click(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity settings = open().get();
        assertEquals(PINChangeActivity.class.getName(), click(settings, R.id.layChangePIN).getComponent().getClassName());
        assertEquals(SecurityQuestionChangeActivity.class.getName(), click(settings, R.id.layQuestions).getComponent().getClassName());
        assertEquals(LanguageActivity.class.getName(), click(settings, R.id.layLanguage).getComponent().getClassName());
        // The feedback row starts a chooser, and the mail intent is its EXTRA_INTENT, with the
        // address as the data's scheme-specific part.
        Intent mail = click(settings, R.id.layFeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("https", click(settings, R.id.layPrivacyPolicy).getData().getScheme());
        settings.findViewById(R.id.layAbout).performClick();
        assertEquals("1.0.8", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewAppVersion)).getText());
    }

    /**
     * Sends the broadcast straight to the receiver component and idles so it is handled before the
     * activity resumes.
     */
    private void admin(ComponentName receiver, String action) {
        app.sendBroadcast(new Intent(action).setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceAdminSwitchAsksThroughAdminReceiverAndShowsItsState() {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity settings = controller.get();
        SwitchCompat adminSwitch = settings.findViewById(R.id.SwitchDeviceAdmin);
        ComponentName receiver = new ComponentName(app, AdminReceiver.class);
        // The row first shows a dialog; its textViewMove control starts the system's add-admin
        // request naming AdminReceiver.
        settings.findViewById(R.id.layDeviceAdmin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewMove).performClick();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(receiver, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Pausing and then resuming around the shadow change and the broadcast makes the activity
        // read the admin state again, and the switch follows it.
        controller.pause();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(receiver);
        admin(receiver, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        controller.resume();
        assertTrue(adminSwitch.isChecked());

        // Pressing the row while admin is active removes the admin at once.
        settings.findViewById(R.id.layDeviceAdmin).performClick();
        assertFalse(dpm.isAdminActive(receiver));
        controller.pause();
        admin(receiver, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        controller.resume();
        assertFalse(adminSwitch.isChecked());
    }

    /**
     * Creates the parent folders, writes the bytes and returns the path, so calls can pass it
     * straight to addHiddenFile.
     */
    private String write(String path, byte[] data) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        return path;
    }

    @Test
    public void restoreAllMovesRowsAndLeftoverFilesToTheRestoreFolder() throws Exception {
        String ext = Environment.getExternalStorageDirectory().getPath();
        String store = ext + "/.clockplus/.clockplus_DoNotDelete/.file/";
        DatabaseHelper db = new DatabaseHelper(app);
        // Two stored files have database rows, of 2048 and 1024 bytes. Two more sit in the store
        // with no row: a real 4 by 4 PNG and 100 zero bytes.
        db.addHiddenFile(ext + "/DCIM/cat.jpg", write(store + "cat_1.jpg", new byte[2048]), "My Images", "Images", 0);
        db.addHiddenFile(ext + "/Download/notes.txt", write(store + "notes_2.txt", new byte[1024]), "My Files", "Files", 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        write(store + "lost_image", png.toByteArray());
        write(store + "lost_video", new byte[100]);

        SettingsActivity settings = open().get();
        settings.findViewById(R.id.layRestore).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog counts 4 files, the two rows plus the two leftovers.
        assertEquals("4 " + settings.getString(R.string.strFilesFound), ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Captured runnables replace the AsyncTask executor, so the task does not run until the
        // test calls it.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView done = progress.findViewById(R.id.textViewSubText);
        // Progress starts at 0 of the total size, 2048 + 1024 + 100 = 3172 bytes plus the PNG's
        // length.
        assertEquals("0/" + AppUtils.formatFileSize(3172 + png.size()), done.getText().toString());
        // Running the captured task does the restore, and idling delivers its completion to the
        // main thread, after which the progress dialog is gone.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(progress.isShowing());
        // File.list has no fixed order, so the names are sorted before they are checked by
        // position.
        String[] restored = new File(ext + "/clockplus").list();
        Arrays.sort(restored);
        assertEquals(4, restored.length);
        // Each name keeps its stem. The rows keep their extensions, the PNG leftover gets .jpg and
        // the 100-byte leftover gets .mp4.
        assertTrue(restored[0].startsWith("cat_") && restored[0].endsWith(".jpg"));
        assertTrue(restored[1].startsWith("lost_image") && restored[1].endsWith(".jpg"));
        assertTrue(restored[2].startsWith("lost_video") && restored[2].endsWith(".mp4"));
        assertTrue(restored[3].startsWith("notes_") && restored[3].endsWith(".txt"));
        // Both the store folder and the two tables end up empty.
        assertEquals(0, new File(store).list().length);
        assertEquals(0, db.getHiddenFiles("Images").getCount() + db.getHiddenFiles("Files").getCount());

        // A second restore finds nothing and shows the no-files message.
        settings.findViewById(R.id.layRestore).performClick();
        assertEquals(settings.getString(R.string.strNoHiddenFilesFound),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
