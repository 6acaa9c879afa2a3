/*
 * Robolectric tests for the image vault screens: the hidden images list, the gallery folder grid,
 * a folder's image grid and the full-screen pager. setUp builds a fake media store holding two
 * camera images and one picture, and start and follow launch each screen from the intent the
 * previous one sent, so extras pass along as on a device. The tests check hiding, deleting and
 * sharing selected images, a folder grid that reloads on resume, and hiding from a card, where the
 * image is copied and the app asks for a document tree.
 */
package com.ixlevik.clockplus.plus.images;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ixlevik.clockplus.FakeMediaStore;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.SdCardContext;
import com.ixlevik.clockplus.backup.BackupToCloudService;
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
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImagesGalleryImagesActivityTest {

    private File camera;
    private File a;
    private File b;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FakeMediaStore.install gives the storage root, and the third argument of media is the
        // file length, as the copied 3000 and 700 byte files show. Camera gets two images and
        // Pictures one, so the folder grid has two entries.
        File ext = FakeMediaStore.install();
        camera = new File(ext, "DCIM/Camera");
        a = FakeMediaStore.media(camera, "a.jpg", 3000);
        b = FakeMediaStore.media(camera, "b.jpg", 5000);
        FakeMediaStore.media(new File(ext, "Pictures"), "c.png", 10);
    }

    /**
     * Idling the main looper after setup lets loads posted during creation reach the views before
     * the caller checks them.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Asserts that the activity launched last is the expected class, then starts it from that same
     * intent so its extras carry over.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /**
     * Walks the user's path: the hidden images list, its floating button, and the folder grid,
     * where the first cell reads Camera with count 2. Clicking that cell opens the images of that
     * folder.
     */
    private ImagesGalleryImagesActivity openCamera() {
        ImagesHiddenActivity hidden = start(ImagesHiddenActivity.class,
                new Intent().putExtra("FOLDER_NAME", "My Images"));
        hidden.findViewById(R.id.fab).performClick();
        ImagesGalleryFoldersActivity folders = follow(hidden, ImagesGalleryFoldersActivity.class);
        GridView grid = folders.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Camera 2", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewFolderName)).getText() + " "
                + ((TextView) grid.getChildAt(0).findViewById(R.id.textViewFolderItemCount)).getText());
        grid.getChildAt(0).performClick();
        return follow(folders, ImagesGalleryImagesActivity.class);
    }

    /** Runs each task's background step on a thread of its own, as a device does. */
    static void onAThread() {
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread thread = new Thread(r);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    static void select(Activity activity, int position) {
        GridView grid = activity.findViewById(R.id.gridView1);
        // Calls the long-click listener directly, which ticks the item at position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
    }

    @Test
    public void hideMovesTheSelectedImagesIntoTheVault() {
        ImagesGalleryImagesActivity activity = openCamera();
        activity.findViewById(R.id.imageViewSelectAll).performClick();
        activity.findViewById(R.id.layHide).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both images leave the camera folder. Each row holds the original path in column 1 and
        // the vault copy in column 2, and the copy keeps a's 3000 bytes. Only c.png is left in the
        // media index, the backup service starts and the activity closes.
        assertFalse(a.exists() || b.exists());
        Cursor rows = new DatabaseHelper(activity).getHiddenFiles("My Images", "Images");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        File hidden = new File(rows.getString(2));
        assertEquals(a.getPath(), rows.getString(1));
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), ".clockplus/.clockplus_DoNotDelete/.file"), hidden.getParentFile());
        assertEquals(3000, hidden.length());
        assertEquals(1, FakeMediaStore.paths.size());
        assertEquals(BackupToCloudService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foldersLoadedAgainOnResumeReachTheGridOnlyWhenTheLoadEnds() throws Exception {
        ActivityController<ImagesGalleryFoldersActivity> folders =
                Robolectric.buildActivity(ImagesGalleryFoldersActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = folders.get().findViewById(R.id.gridView1);
        // d.jpg in Download is added after the first load, so only a reload can show a third
        // folder.
        FakeMediaStore.media(new File(android.os.Environment.getExternalStorageDirectory(), "Download"), "d.jpg", 10);
        onAThread();
        // The reload on resume runs on its own thread, so the grid still has 2 entries until
        // idling the main looper delivers the result, 3.
        folders.pause().resume();
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void deleteAndShareActOnTheSelectedImage() {
        ImagesGalleryImagesActivity activity = openCamera();
        // Ticks b.jpg at position 1. After idling, the grid must have height and the bottom menu
        // must sit below it.
        select(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.gridView1);
        assertTrue(grid.getHeight() > 0 && activity.findViewById(R.id.layBottomMenu).getTop() >= grid.getBottom());
        // With one image selected, share uses ACTION_SEND rather than the multiple form.
        activity.findViewById(R.id.layShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        // Deleting b removes the file and its media entry and leaves a. Unlike hide, it keeps the
        // activity open, now showing one image.
        activity.findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists() && !b.exists());
        assertFalse(FakeMediaStore.paths.contains(b.getPath()));
        assertFalse(activity.isFinishing());
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void aTapShowsTheImageFullScreenAndAHideThatMovesNothingKeepsTheImages() {
        ImagesGalleryImagesActivity activity = openCamera();
        GridView grid = activity.findViewById(R.id.gridView1);
        // A tap opens the full-screen pager over both images at the tapped index, 1.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        ImagesGalleryImagesSingleActivity single = follow(activity, ImagesGalleryImagesSingleActivity.class);
        ViewPager pager = single.findViewById(R.id.viewpager);
        assertEquals("2 1", pager.getAdapter().getCount() + " " + pager.getCurrentItem());

        // In edit mode with nothing selected, hide only shows a toast and both images stay.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_edit));
        activity.findViewById(R.id.layHide).performClick();
        assertEquals(activity.getString(R.string.strNoImagesSelected), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists() && b.exists());

        // With the vault folder deleted first, hiding a moves nothing: a stays, the grid keeps 2
        // images and the activity stays open.
        new File(android.os.Environment.getExternalStorageDirectory(), ".clockplus/.clockplus_DoNotDelete/.file").delete();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        activity.findViewById(R.id.layHide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists());
        assertEquals(2, grid.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = SdCardContext.class)
    public void hidingFromTheSdCardCopiesAndAsksForTheCardUntilAVolumeRootIsGranted() throws Exception {
        File sdStore = new File(SdCardContext.filesDir(), ".clockplus_DoNotDelete/.file");
        sdStore.mkdirs();
        // The vault path is written straight into the shared preferences file named preferences,
        // pointing it at the card's vault folder.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_ext_storage_path", sdStore.getPath()).commit();
        File s = FakeMediaStore.media(new File(SdCardContext.root(), "DCIM"), "s.jpg", 700);
        // The images activity is opened directly on the card folder through FOLDER_PATH.
        ImagesGalleryImagesActivity activity = start(ImagesGalleryImagesActivity.class, new Intent()
                .putExtra("FOLDER_PATH", s.getParent()).putExtra("FOLDER_NAME", "My Images"));
        select(activity, 0);
        activity.findViewById(R.id.layHide).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // From the card the image is copied, not moved: s.jpg stays, and the row points at a 700
        // byte copy in the card vault.
        assertTrue(s.exists());
        Cursor rows = new DatabaseHelper(activity).getHiddenFiles("My Images", "Images");
        rows.moveToFirst();
        File copy = new File(rows.getString(2));
        assertEquals(sdStore, copy.getParentFile());
        assertEquals(700, copy.length());
        // The dialog's button1 asks for access with ACTION_OPEN_DOCUMENT_TREE and request code 42.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.getAction());
        assertEquals(42, ask.requestCode);

        // This tree is refused with the invalid-directory toast, pref_ext_uri_tree stays empty and
        // s.jpg is still in place.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM")));
        assertEquals(activity.getString(R.string.strInvalidDirectoryChosen), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppUtils.getStringPref(activity, "pref_ext_uri_tree", ""));
        assertTrue(s.exists());
    }
}
