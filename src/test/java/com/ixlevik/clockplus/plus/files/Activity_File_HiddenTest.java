/*
 * Robolectric tests for Activity_File_Hidden, which lists the hidden files of one folder and
 * unhides, deletes, shares and opens them. The helper hide plants a file in the vault folder under
 * external storage, plus a database row linking it to its original path. The helper open starts
 * the activity for a folder name, and fileMenu drives the per-file dialog. Background tasks run
 * inline, and confirm presses the dialog's positive button and drains the main looper, so each
 * assertion sees finished work.
 */
package com.ixlevik.clockplus.plus.files;

import static com.ixlevik.clockplus.plus.files.Activity_File_PickerTest.confirm;
import static com.ixlevik.clockplus.plus.files.Activity_File_PickerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Activity_File_HiddenTest {

    private File root, store;
    private DatabaseHelper db;
    private Activity_File_Hidden activity;
    private ListView list;

    @Before
    public void setUp() {
        // Running AsyncTask bodies directly on the calling thread makes each background step
        // finish inside the click that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory();
        store = new File(root, ".clockplus/.clockplus_DoNotDelete/.file");
        store.mkdirs();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * original is relative to the storage root and the vault copy keeps only its last segment, so
     * "Docs/a.txt" becomes a.txt in the vault, with root/Docs/a.txt stored as the original path
     * under category Files.
     */
    private File hide(String original, String folder) throws Exception {
        File hidden = write(new File(store, new File(original).getName()));
        db.addHiddenFile(new File(root, original).getAbsolutePath(), hidden.getAbsolutePath(), folder, "Files", 0);
        return hidden;
    }

    private void open(String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_File_Hidden.class).putExtra("FOLDER_NAME", folder);
        activity = Robolectric.buildActivity(Activity_File_Hidden.class, intent).setup().get();
        list = activity.findViewById(R.id.listView1);
    }

    private void fileMenu(int position, int action) {
        shadowOf(list).performItemClick(position);
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
    }

    /**
     * The selection header ends with "(selected/total)", which the tests match by suffix.
     */
    private String label() {
        return ((TextView) activity.findViewById(R.id.textViewSelectImages)).getText().toString();
    }

    @Test
    public void unhidesOneFileToItsFolder() throws Exception {
        File hidden = hide("Docs/a.txt", "Work");
        hide("b.txt", "Work");
        hide("c.txt", "Other");
        open("Work");
        // Only the two Work rows are listed, because c.txt belongs to Other.
        assertEquals(2, list.getAdapter().getCount());

        fileMenu(0, R.id.layHide);
        confirm();

        // Unhiding moves the file back to its original path under Docs, drops its row and
        // refreshes the list. With the auto-backup switches left as they are, it also starts the
        // backup service.
        assertFalse(hidden.exists());
        assertTrue(new File(root, "Docs/a.txt").exists());
        assertEquals(1, db.getHiddenFiles("Work", "Files").getCount());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.ixlevik.clockplus.backup.BackupToCloudService",
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unhidesAllSelected() throws Exception {
        hide("a.txt", "Work");
        hide("b.txt", "Work");
        open("Work");
        // A long click enters selection mode with the first item ticked. Back leaves that mode,
        // and reopening it from the edit menu starts with nothing selected, so hiding only shows
        // the no-files toast.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        assertTrue(label().endsWith("(1/2)"));
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        activity.findViewById(R.id.layHide).performClick();
        assertEquals(activity.getString(R.string.strNoFilesSelected), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.imageViewSelectAll).performClick();
        assertTrue(label().endsWith("(2/2)"));
        activity.findViewById(R.id.layHide).performClick();
        // Draining the main looper lets the posted end of the bulk unhide run before the restored
        // files, the empty list and the hidden bottom menu are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(root, "a.txt").exists() && new File(root, "b.txt").exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.layBottomMenu).getVisibility());
    }

    @Test
    public void deletesSharesAndOpensOneFile() throws Exception {
        File a = hide("a.txt", "Work");
        hide("b.pdf", "Work");
        hide("c.txt", "Work");
        // Both auto-backup switches are off here, so the delete below must not start the backup
        // service.
        AppUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "pref_google_drive_auto_backup", false);
        AppUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "pref_dropbox_auto_backup", false);
        open("Work");

        fileMenu(0, R.id.layDelete);
        confirm();
        assertFalse(a.exists());
        assertEquals(2, db.getHiddenFiles("Work", "Files").getCount());
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // The header total drops to 2 after the delete.
        assertTrue(label().endsWith("(0/2)"));
        activity.onBackPressed();

        // Position 0 is now b.pdf. Sharing wraps an ACTION_SEND in a chooser, and the test reads
        // it back from EXTRA_INTENT.
        fileMenu(0, R.id.layShare);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/b.pdf"));

        // Opening sends ACTION_VIEW on a content Uri from the app's provider authority rather than
        // on a plain file path.
        fileMenu(0, R.id.layOpen);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.ixlevik.clockplus.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/b.pdf"));

        // checkActivities(true) makes Robolectric refuse intents that no installed activity can
        // handle, so the same open now fails and the unknown-type toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        fileMenu(0, R.id.layOpen);
        assertEquals(activity.getString(R.string.strUnknownFileType), ShadowToast.getTextOfLatestToast());
    }
}
