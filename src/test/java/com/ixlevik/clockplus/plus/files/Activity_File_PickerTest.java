/*
 * Robolectric tests for Activity_File_Picker, the browser of device storage from which files are
 * hidden into a vault folder, deleted or shared. Each test writes files under the storage root or
 * a card root, opens the picker with a FOLDER_NAME, and drives taps, dialogs and the bottom menu.
 * It then checks the files on disk, the hidden-file rows in DatabaseHelper and the paths
 * FakeMediaStore recorded as removed. The static write and confirm helpers are shared with the
 * hidden-files test.
 */
package com.ixlevik.clockplus.plus.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.clockplus.FakeMediaStore;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.SdCardContext;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity_File_PickerTest {

    private File root, store;
    private Activity_File_Picker activity;
    private ListView list;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FakeMediaStore.register lets the tests read the paths the activity removed from the
        // media index through FakeMediaStore.removed.
        FakeMediaStore.register();
        root = Environment.getExternalStorageDirectory();
        store = new File(root, ".clockplus/.clockplus_DoNotDelete/.file");
        store.mkdirs();
    }

    /**
     * Creates any missing parent folders and writes a single byte, so the file exists with
     * non-zero length. Returning the same file lets callers create it and keep a reference in one
     * line.
     */
    static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(Activity_File_Picker.class, intent).setup().get();
        list = activity.findViewById(R.id.listView1);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void click(int action) {
        activity.findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an androidx AlertDialog or
     * the cast fails. It then drains the main looper so work posted by the button has run.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fresh DatabaseHelper on each call reads the current hidden-file rows of one folder in
     * category Files.
     */
    private Cursor rows(String folder) {
        return new DatabaseHelper(activity).getHiddenFiles(folder, "Files");
    }

    @Test
    public void hidesSelectedFilesIntoTheFolderItWasOpenedFrom() throws Exception {
        // The picker is reached the way a user reaches it: the hidden list's floating button
        // starts it, and opening that very intent carries FOLDER_NAME Work across.
        File a = write(new File(root, "a.txt"));
        File b = write(new File(root, "b.txt"));
        write(new File(root, "c.txt"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_File_Hidden.class).putExtra("FOLDER_NAME", "Work");
        ActivityController<Activity_File_Hidden> controller = Robolectric.buildActivity(Activity_File_Hidden.class, intent).setup();
        Activity_File_Hidden hidden = controller.get();
        hidden.findViewById(R.id.fab).performClick();
        open(shadowOf(hidden).getNextStartedActivity());

        // With nothing ticked, the hide action only shows a toast. In selection mode a plain click
        // ticks an item, here a.txt and b.txt at positions 0 and 1.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        click(R.id.layHide);
        assertEquals(activity.getString(R.string.strNoFilesSelected), ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        click(R.id.layHide);

        // Both files leave the root for the vault and are removed from the media index in that
        // order. They get rows mapping old to new path, and a backup service start follows.
        assertFalse(a.exists() || b.exists());
        assertTrue(new File(store, "a.txt").exists() && new File(store, "b.txt").exists());
        assertEquals(List.of(a.getAbsolutePath(), b.getAbsolutePath()), FakeMediaStore.removed);
        Cursor rows = rows("Work");
        assertTrue(rows.moveToFirst() && rows.getCount() == 2);
        assertEquals(a.getAbsolutePath(), rows.getString(rows.getColumnIndex("HiddenFilesOldName")));
        assertEquals(new File(store, "a.txt").getAbsolutePath(), rows.getString(rows.getColumnIndex("HiddenFilesNewName")));
        assertTrue(shadowOf(activity).getNextStartedService() != null);

        // Pausing and resuming the hidden list makes it load again and show the two new rows.
        controller.pause().resume();
        assertEquals(2, ((ListView) hidden.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    @Test
    public void browsesFoldersFirstAndHidesOneFile() throws Exception {
        write(new File(root, "b.txt"));
        write(new File(root, "Docs/x.pdf"));
        write(new File(root, "A.jpg"));
        write(new File(root, ".secret"));
        open(new Intent().putExtra("FOLDER_NAME", "Work"));
        // Folders come before files, A.jpg comes before b.txt, and the dot-file .secret is left
        // out.
        assertEquals(List.of("Docs", "A.jpg", "b.txt"), names());

        // Tapping a folder enters it and titles the screen with its name, while tapping a file
        // opens the options dialog.
        shadowOf(list).performItemClick(0);
        assertEquals(List.of("x.pdf"), names());
        assertEquals("Docs", activity.getTitle().toString());

        shadowOf(list).performItemClick(0);
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.strHide), ((TextView) options.findViewById(R.id.textViewHide)).getText().toString());
        options.findViewById(R.id.layHide).performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The confirmation puts the file name and a question mark, " x.pdf?", after the localized
        // question.
        assertEquals(activity.getString(R.string.strAreYouSureYouWantToHide) + " x.pdf?", question.getText().toString());
        confirm();
        assertTrue(new File(store, "x.pdf").exists());
        assertEquals(1, rows("Work").getCount());

        // Back first returns to the root listing, and back at the root finishes the activity.
        activity.onBackPressed();
        assertEquals(List.of("Docs", "A.jpg", "b.txt"), names());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesAndSharesDeviceFiles() throws Exception {
        File a = write(new File(root, "a.txt"));
        write(new File(root, "b.txt"));
        write(new File(root, "c.txt"));
        open(new Intent().putExtra("FOLDER_NAME", "Work"));

        // A single delete goes through the options dialog and confirm. It removes the file and its
        // media entry, and the list drops to b.txt and c.txt.
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(a.exists());
        assertEquals(List.of(a.getAbsolutePath()), FakeMediaStore.removed);
        assertEquals(List.of("b.txt", "c.txt"), names());

        // In selection mode again, back clears the selection, edit reopens it at (0/2), and select
        // all ticks both. Share then sends ACTION_SEND_MULTIPLE with two streams, and delete
        // empties the list.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        assertTrue(((TextView) activity.findViewById(R.id.textViewSelectImages)).getText().toString().endsWith("(1/2)"));
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertTrue(((TextView) activity.findViewById(R.id.textViewSelectImages)).getText().toString().endsWith("(0/2)"));
        activity.findViewById(R.id.imageViewSelectAll).performClick();
        assertTrue(((TextView) activity.findViewById(R.id.textViewSelectImages)).getText().toString().endsWith("(2/2)"));
        click(R.id.layShare);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        click(R.id.layDelete);
        confirm();
        assertEquals(List.of(), names());
    }

    @Test
    @Config(shadows = SdCardContext.class)
    public void hidesFromTheSdCardOrAsksForItsFolder() throws Exception {
        // Under the SdCardContext shadow, the files live below SdCardContext.root and the vault
        // path preference points into SdCardContext.filesDir. file_path opens the picker straight
        // in the folder holding s.txt.
        File sdStore = new File(SdCardContext.filesDir(), ".clockplus_DoNotDelete/.file");
        sdStore.mkdirs();
        AppUtils.setStringPref(RuntimeEnvironment.getApplication(), "pref_ext_storage_path", sdStore.getAbsolutePath());
        File s = write(new File(SdCardContext.root(), "Docs/s.txt"));
        File t = write(new File(SdCardContext.root(), "Docs/t.txt"));
        open(new Intent().putExtra("FOLDER_NAME", "Work").putExtra("file_path", s.getParent()));

        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.layHide).performClick();
        confirm();
        // Hiding s.txt takes it off the card, and its row names the card vault copy.
        assertFalse(s.exists());
        Cursor rows = rows("Work");
        assertTrue(rows.moveToFirst());
        assertEquals(new File(sdStore, "s.txt").getAbsolutePath(), rows.getString(rows.getColumnIndex("HiddenFilesNewName")));

        // With the preference aimed at a folder that does not exist, hiding t.txt leaves it in
        // place. A dialog then offers button1, which asks for a folder through
        // ACTION_OPEN_DOCUMENT_TREE.
        AppUtils.setStringPref(activity, "pref_ext_storage_path", sdStore + "/missing");
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.layHide).performClick();
        confirm();
        assertTrue(t.exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Intent tree = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());

        // The tree returned here is refused with the invalid-directory toast, and still only the
        // row for s.txt exists.
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A")));
        assertEquals(activity.getString(R.string.strInvalidDirectoryChosen), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("Work").getCount());
    }
}
