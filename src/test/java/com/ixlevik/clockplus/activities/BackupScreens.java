/*
 * Holds the shared set-up and helpers for the two backup screen tests. prepare must run first. It
 * points both clouds at cache-dir folders through system properties and saves a finished, paid
 * set-up. It then creates HIDDEN and OPEN, with three files whose contents equal their names, each
 * with a database row. The other helpers read list rows, wait on the main looper, confirm dialogs,
 * and read files and database flags through those same paths.
 */
package com.ixlevik.clockplus.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Set-up shared by the backup tests: a paid, set-up app with hidden files and clouds of its own. */
public class BackupScreens {

    /**
     * Each entry pairs a file name with the category string stored in its database row.
     */
    static final String[][] FILES = {{"a.jpg", "Images"}, {"b.mp4", "Videos"}, {"c.txt", "Files"}};
    /**
     * Set by prepare; null until it has run.
     */
    public static File HIDDEN, OPEN;

    public static Context prepare() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The tests use these same cache-dir folders to count or delete cloud copies.
        System.setProperty("clockplus.drive.dir", new File(app.getCacheDir(), "drive").getPath());
        System.setProperty("clockplus.dropbox.dir", new File(app.getCacheDir(), "dropbox").getPath());
        System.setProperty("clockplus.dropbox.email", "box@example.com");
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_selected_language_code", "en").putBoolean("pref_first_app_launch", false)
                .putString("password", "0315").putString("question", "Pet?").putString("answer", "Rex").commit();
        AppUtils.setBooleanPref(app, "pref_pro_app_purchased", true);
        HIDDEN = new File(Environment.getExternalStorageDirectory(), ".clockplus/.clockplus_DoNotDelete/.file");
        OPEN = new File(Environment.getExternalStorageDirectory(), "clockplus");
        HIDDEN.mkdirs();
        OPEN.mkdirs();
        DatabaseHelper db = new DatabaseHelper(app);
        for (String[] f : FILES) {
            // Each file's contents equal its name, so after a restore read(dir, name) can be
            // compared with the name itself.
            Files.write(new File(HIDDEN, f[0]).toPath(), f[0].getBytes());
            // Each row keeps a path under /sdcard as the original and the hidden path as the new
            // name; sync looks rows up by that new name.
            db.addHiddenFile("/sdcard/" + f[0], new File(HIDDEN, f[0]).getPath(), "F", f[1], 0);
        }
        db.close();
        return app;
    }

    /** Runs the main looper until no progress dialog shows. */
    static void loaded() throws InterruptedException {
        // Loops at most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds, while
        // a dialog shows. The sleeps let work outside the main thread finish and post to the
        // looper.
        for (int i = 0; i < 500 && busy(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pause and idle picks up results posted after the dialog closed. The assertion
        // then fails the test if the dialog never went away.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!busy());
    }

    private static boolean busy() {
        // The latest dialog counts whatever its kind, so a confirmation still showing also counts
        // as busy.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    static ListView list(Activity screen) {
        return screen.findViewById(R.id.listView1);
    }

    static View row(Activity screen, int position) {
        // Builds a fresh row view from the adapter instead of reading a child of the ListView, so
        // it works even before the list has laid out its children.
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    /** The backup's name in the list's row at position. */
    static String name(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.textViewNote)).getText().toString();
    }

    static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        loaded();
    }

    /**
     * Removes both the hidden file and its database row, as if the device had lost them.
     */
    static void forget(String name) {
        new File(HIDDEN, name).delete();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.deleteHiddenFile(new File(HIDDEN, name).getPath());
        db.close();
    }

    /** The row's backed-up flag, -1 without a row. */
    public static int sync(String name) {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT HiddenFilesIsSync FROM HiddenFiles WHERE HiddenFilesNewName = ?", new String[]{new File(HIDDEN, name).getPath()});
        // For example, after forget("a.jpg") the query finds no row and this returns -1.
        return c.moveToFirst() ? c.getInt(0) : -1;
    }

    public static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    // Clicks as on Android 5.1, where no permission is asked at run time.
    static void clickBelowAndroid6(View button) {
        int sdk = Build.VERSION.SDK_INT;
        // LOLLIPOP_MR1 is API 22. The finally block restores the real value even if the click
        // throws, so later code does not run on the changed version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            button.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
