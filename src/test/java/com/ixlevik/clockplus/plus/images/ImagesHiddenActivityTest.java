/*
 * Robolectric tests for the hidden-images screen of one folder. Each test places hidden copies in
 * a vault folder on fake external storage and records them in the database through hide. It then
 * opens the screen and drives selection, unhide, delete and share, and checks the files on disk,
 * the database rows, the grid count and the started services. setUp and hide are package-visible
 * so ImagesHiddenSingleActivityTest can build the same vault by calling them directly.
 */
package com.ixlevik.clockplus.plus.images;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.clockplus.FakeMediaStore;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.SdCardContext;
import com.ixlevik.clockplus.backup.BackupToCloudService;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImagesHiddenActivityTest {

    private File ext;
    private File vault;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Background tasks run inline on the calling thread, so the file work behind a click ends
        // inside performClick. Only the results posted to the main looper still need an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ext = FakeMediaStore.install();
        // Folder that hide writes the hidden copies into, inside the storage root that
        // FakeMediaStore.install returns.
        vault = new File(ext, ".clockplus/.clockplus_DoNotDelete/.file");
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Points the internal-storage preference at the fake root before any activity is started,
        // with commit so the write is done before the test continues.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_int_storage_name", ext.getPath()).commit();
    }

    /**
     * Returns the vault copy and adds its row with sync flag 0. The original itself is not
     * written, only its parent folder, which gives a later restore a folder to move into.
     */
    File hide(File original, String folder) throws Exception {
        original.getParentFile().mkdirs();
        // The size passed is the original's length plus one. An original that was never written
        // has length 0, so its copy is given 1, and a restored file of length 1 shows the vault
        // copy came back.
        File hidden = FakeMediaStore.media(vault, original.getName() + "_1", (int) original.length() + 1);
        db.addHiddenFile(original.getPath(), hidden.getPath(), folder, "Images", 0);
        return hidden;
    }

    /**
     * Starts the hidden screen through the gallery test's start helper with the folder name extra.
     */
    private ImagesHiddenActivity open(String folder) {
        return ImagesGalleryImagesActivityTest.start(ImagesHiddenActivity.class,
                new Intent().putExtra("FOLDER_NAME", folder));
    }

    private static GridView grid(ImagesHiddenActivity activity) {
        return activity.findViewById(R.id.gridView1);
    }

    @Test
    public void unhideMovesTheSelectedImageBackAndDropsItsRow() throws Exception {
        // There are three rows, but only the two under My Images belong to the opened folder, so
        // the grid must count 2.
        File a = hide(new File(ext, "DCIM/Camera/a.jpg"), "My Images");
        File b = hide(new File(ext, "DCIM/Camera/b.jpg"), "My Images");
        hide(new File(ext, "DCIM/Camera/c.jpg"), "Other");
        ImagesHiddenActivity activity = open("My Images");
        assertEquals(2, grid(activity).getAdapter().getCount());

        // Position 0 is a, the first row added for this folder.
        ImagesGalleryImagesActivityTest.select(activity, 0);
        activity.findViewById(R.id.layHide).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(a.exists());
        // The restored file has length 1 (0 + 1, from hide), so it is the vault copy moved back.
        assertEquals(1, new File(ext, "DCIM/Camera/a.jpg").length());
        assertTrue(b.exists());
        assertEquals(1, db.getHiddenFiles("My Images", "Images").getCount());
        assertEquals(1, grid(activity).getAdapter().getCount());
        // Once the action is done, the bottom menu of the selection mode is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.layBottomMenu).getVisibility());
        assertEquals(BackupToCloudService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteAndShareActOnTheSelectedImages() throws Exception {
        File a = hide(new File(ext, "DCIM/Camera/a.jpg"), "My Images");
        File b = hide(new File(ext, "DCIM/Camera/b.jpg"), "My Images");
        ImagesHiddenActivity activity = open("My Images");
        ImagesGalleryImagesActivityTest.select(activity, 0);
        // After the long-press selection, a tap on a second cell adds it, so two images are
        // selected.
        grid(activity).performItemClick(grid(activity).getChildAt(1), 1, 0);
        activity.findViewById(R.id.layShare).performClick();
        // Share starts a chooser. The send intent is read from its EXTRA_INTENT, and it must carry
        // one stream per selected image.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, send.<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        activity.findViewById(R.id.layDelete).performClick();
        ImagesGalleryImagesActivityTest.onAThread();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (b.exists()) shadowOf(Looper.getMainLooper()).runOneTask();
        // The main-looper tasks have been run only until b is gone, so the grid still lists both
        // rows. The idle on the next line is what refreshes it.
        assertEquals(2, grid(activity).getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists() || b.exists());
        assertEquals(0, db.getHiddenFiles("My Images", "Images").getCount());
        // With no rows left, the empty-folder view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNoPhoto).getVisibility());
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    @Config(shadows = SdCardContext.class)
    public void anImageFromTheSdCardWithoutAGrantedTreeIsRestoredToThePublicFolder() throws Exception {
        // Original on the simulated SD card. No document tree is granted for it in this test.
        File fromSd = new File(SdCardContext.root(), "DCIM/s.jpg");
        File hidden = hide(fromSd, "My Images");
        // A second row whose original lies in the app cache, on neither the primary volume nor the
        // SD card.
        File elsewhere = hide(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other/x.jpg"), "My Images");
        ImagesHiddenActivity activity = open("My Images");
        // Enters edit mode through the menu item, so that select-all is available.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_edit));
        activity.findViewById(R.id.imageViewSelectAll).performClick();
        activity.findViewById(R.id.layHide).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(hidden.exists() || fromSd.exists());
        // The SD image comes back into the clockplus folder of primary storage with the 1-byte
        // length of its vault copy. It does not return to its SD path.
        assertEquals(1, new File(ext, "clockplus/s.jpg").length());
        // The cache-dir row is not restored and stays in the grid, so the count drops from 2 to 1.
        assertTrue(elsewhere.exists());
        assertEquals(1, grid(activity).getAdapter().getCount());
    }
}
