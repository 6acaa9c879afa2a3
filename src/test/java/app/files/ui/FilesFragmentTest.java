/*
 * Robolectric tests drive the Files tab of MainActivity through its real views and dialogs. They
 * check folder rows with per-kind counts, opening a folder, and creating, renaming, deleting and
 * moving its files. Each test seeds or inspects the same vault database through a DatabaseHelper
 * on the application context. openFilesTab builds the activity, pages to the Files tab, and finds
 * its FilesFragment and list. idle drains the main looper and lays the list out, so rows exist to
 * click. Data seeded before openFilesTab shows at first load; data seeded later shows only after
 * an action reloads the list.
 */
package app.files.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.MainActivity;
import com.ixlevik.clockplus.plus.files.Activity_File_Hidden;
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
public class FilesFragmentTest {

    private MainActivity main;
    private ListView list;
    private View tab;
    /**
     * Built when the test instance is created, against the application Robolectric set up for this
     * test, so it opens the app's own database file.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // AsyncTask background work then runs on the calling thread, so draining the main looper
        // finishes a whole load or delete.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void openFilesTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        // If no FilesFragment is attached, list stays null and later row lookups fail.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FilesFragment) {
                tab = f.getView();
                list = tab.findViewById(R.id.listView1);
            }
        }
        // The first idle ran before list was found, so this one is what lays the list out on
        // opening.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (list != null) {
            // A fixed 480 by 800 layout makes the ListView create child views; getChildAt only
            // returns rows that have been laid out.
            list.layout(0, 0, 480, 800);
        }
    }

    private View row(int i) {
        // Child index equals adapter position only while the list is unscrolled, which holds for
        // these few rows.
        return list.getChildAt(i);
    }

    private String rowText(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private Dialog menu(int i) {
        row(i).findViewById(R.id.imageViewMenu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private int count(String folder) {
        // Counts only Files-kind rows, matching what the tab shows.
        return db.getHiddenFiles(folder, "Files").getCount();
    }

    private void name(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        // layCreate is the confirm control in both the create and rename dialogs.
        dialog.findViewById(R.id.layCreate).performClick();
        idle();
    }

    @Test
    public void listsFoldersWithCountsAndOpensOne() {
        db.insertFileFolder("My Files", "");
        db.addHiddenFile("/a/1.txt", "/h/1.txt", "My Files", "Files", 0);
        db.addHiddenFile("/a/2.txt", "/h/2.txt", "My Files", "Files", 0);
        // An Images row in the same folder name must not be counted, so the row reads 2 rather
        // than 3.
        db.addHiddenFile("/a/3.jpg", "/h/3.jpg", "My Files", "Images", 0);
        openFilesTab();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("My Files", rowText(0, R.id.textViewFolderName));
        assertEquals("2 files", rowText(0, R.id.textViewFolderItemCount));

        row(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_File_Hidden.class.getName(), next.getComponent().getClassName());
        assertEquals("My Files", next.getStringExtra("FOLDER_NAME"));
    }

    @Test
    public void createsAndRenamesFolders() {
        openFilesTab();
        // Added after loading, so the row only picks it up when the rename below reloads the list.
        db.addHiddenFile("/a/1.txt", "/h/1.txt", "My Files", "Files", 0);

        tab.findViewById(R.id.fab).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        name(create, "");
        assertEquals(main.getString(R.string.strFolderNameCanNotBeBlank), ShadowToast.getTextOfLatestToast());
        // A rejected name keeps the dialog open, so the same dialog is tried again.
        name(create, "My Files");
        assertEquals(main.getString(R.string.strFolderNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        name(create, "Work");
        assertFalse(create.isShowing());
        // Folders list in id order, so the new "Work" lands at position 1 after "My Files".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Work", rowText(1, R.id.textViewFolderName));

        menu(0).findViewById(R.id.layRename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("My Files", ((EditText) rename.findViewById(R.id.editTextFolderName)).getText().toString());
        name(rename, "Letters");
        assertEquals("Letters", rowText(0, R.id.textViewFolderName));
        // The count still reads 1 because the rename moved the file rows to the new name as well.
        assertEquals("1 files", rowText(0, R.id.textViewFolderItemCount));
        assertEquals(1, count("Letters"));
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        openFilesTab();
        // The only folder cannot be deleted, so its delete entry is hidden.
        assertEquals(View.GONE, menu(0).findViewById(R.id.layDelete).getVisibility());

        db.insertFileFolder("Work", "");
        // A real file on external storage lets the test check that deletion removes it from disk.
        File hidden = new File(Environment.getExternalStorageDirectory(), "w.txt");
        hidden.createNewFile();
        db.addHiddenFile("/a/w.txt", hidden.getAbsolutePath(), "Work", "Files", 0);
        tab.findViewById(R.id.fab).performClick();
        // Creating "Spare" reloads the list to My Files, Work, Spare, so Work sits at position 1.
        name(ShadowDialog.getLatestDialog(), "Spare");

        menu(1).findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(hidden.exists());
        assertEquals(0, count("Work"));
        // Two rows remain: My Files and, now at position 1, Spare.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Spare", rowText(1, R.id.textViewFolderName));
    }

    @Test
    public void movesAFoldersFilesToAnother() {
        db.insertFileFolder("My Files", "");
        db.insertFileFolder("Work", "");
        db.addHiddenFile("/a/1.txt", "/h/1.txt", "My Files", "Files", 0);
        openFilesTab();
        // Work has no files yet, and its move entry is hidden.
        assertEquals(View.GONE, menu(1).findViewById(R.id.layMove).getVisibility());

        menu(0).findViewById(R.id.layMove).performClick();
        Dialog move = ShadowDialog.getLatestDialog();
        move.findViewById(R.id.layMove).performClick();
        // Pressing move before picking a target shows a toast and moves nothing.
        assertEquals(main.getString(R.string.strPleaseSelectAFolderFirst), ShadowToast.getTextOfLatestToast());
        // The counts after the move show that position 0 of the target list is Work.
        shadowOf((ListView) move.findViewById(R.id.listView1)).performItemClick(0);
        move.findViewById(R.id.layMove).performClick();
        idle();

        assertEquals(0, count("My Files"));
        assertEquals(1, count("Work"));
        assertEquals("1 files", rowText(1, R.id.textViewFolderItemCount));

        menu(1).findViewById(R.id.layMove).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.layMove).performClick();
        assertTrue(again.isShowing());
        // Only two toasts appear in total: the earlier prompt and this one. A successful move
        // therefore shows none, and a dialog with no target stays open.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
