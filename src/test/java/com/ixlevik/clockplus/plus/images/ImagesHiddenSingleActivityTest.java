/*
 * One Robolectric test follows a hidden image from the folder grid into the single-image pager.
 * There it shares the image, deletes it, and restores the other one twice: first with its original
 * folder removed, which fails, and then with the folder recreated. The vault is set up by building
 * ImagesHiddenActivityTest and calling its setUp and hide by hand, because JUnit runs @Before only
 * for the test's own class.
 */
package com.ixlevik.clockplus.plus.images;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImagesHiddenSingleActivityTest {

    @Test
    public void theImageTappedInTheGridIsSharedDeletedAndTheNextRestoredOnceItsFolderIsThere() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setUp is called explicitly, because a plain constructor call does not trigger @Before.
        ImagesHiddenActivityTest vault = new ImagesHiddenActivityTest();
        vault.setUp();
        File ext = android.os.Environment.getExternalStorageDirectory();
        File a = vault.hide(new File(ext, "DCIM/a.jpg"), "My Images");
        File b = vault.hide(new File(ext, "DCIM/b.jpg"), "My Images");
        ImagesHiddenActivity hidden = ImagesGalleryImagesActivityTest.start(ImagesHiddenActivity.class,
                new Intent().putExtra("FOLDER_NAME", "My Images"));
        GridView grid = hidden.findViewById(R.id.gridView1);
        // Tapping position 1 (b) opens the pager on that same item, so the current item must be 1
        // and the title must be b's name.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        ImagesHiddenSingleActivity single = ImagesGalleryImagesActivityTest.follow(hidden, ImagesHiddenSingleActivity.class);
        ViewPager pager = single.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(b.getName(), ((TextView) single.findViewById(R.id.textView2)).getText().toString());

        single.findViewById(R.id.linearLayout2).performClick();
        Intent send = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(b.getName()));

        // After the deletion one image remains, so the pager shrinks to 1 and the activity stays
        // open.
        single.findViewById(R.id.linearLayout3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(single.isFinishing());

        // DCIM holds no files here (a.jpg was never written and b was deleted), so delete
        // succeeds. Without the folder, the restore must fail with a toast and leave a in the
        // vault.
        assertTrue(new File(ext, "DCIM").delete());
        single.findViewById(R.id.linearLayout1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(single.getString(R.string.strUnableToRestoreImage), ShadowToast.getTextOfLatestToast());
        assertFalse(single.isFinishing());

        // With the folder back the restore succeeds. The last row is removed and the activity
        // finishes because nothing is left to show.
        new File(ext, "DCIM").mkdirs();
        single.findViewById(R.id.linearLayout1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        assertTrue(new File(ext, "DCIM/a.jpg").exists());
        assertEquals(0, new DatabaseHelper(single).getHiddenFiles("My Images", "Images").getCount());
        assertTrue(single.isFinishing());
        assertEquals(3, shadowOf(single.getApplication()).getAllStartedServices().size());
    }
}
