/*
 * Robolectric tests cover the Videos tab of MainActivity, a grid of video folders from the vault
 * database. openVideosTab keeps the ActivityController so a test can pause and resume the activity
 * and reload counts after seeding. The helpers fill and confirm the name dialog, open a cell's
 * menu and pick an entry, and drain the main looper after each step. The tests check per-kind
 * counts, opening a folder, creating, renaming and deleting, and refusing blank or taken names.
 * They also check that the last folder cannot be deleted.
 */
package app.files.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.MainActivity;
import com.ixlevik.clockplus.plus.videos.VideosHiddenActivity;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private GridView openVideosTab() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideosFragment) return f.getView().findViewById(R.id.gridView1);
        }
        // Fails the test outright when no VideosFragment is attached.
        throw new AssertionError("no Videos tab");
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static String cell(GridView grid, int position, int id) {
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static void nameFolder(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.findViewById(R.id.layCreate).performClick();
        idle();
    }

    private static void menu(GridView grid, int position, int item) {
        grid.getChildAt(position).findViewById(R.id.imageViewMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    @Test
    public void foldersAreListedWithCountsAndOpen() {
        GridView grid = openVideosTab();
        DatabaseHelper db = new DatabaseHelper(main);
        db.addHiddenFile("/a/trip.mp4", "/v/trip.mp4_1", main.getString(R.string.strMyVideos), "Videos", 0);
        // An Images row under the videos default name must not be counted.
        db.addHiddenFile("/a/cat.jpg", "/v/cat.jpg_1", main.getString(R.string.strMyVideos), "Images", 0);
        // Pausing and resuming the activity makes the tab reload its folders and counts.
        controller.pause().resume();
        idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(main.getString(R.string.strMyVideos), cell(grid, 0, R.id.textViewFolderName));
        // This tab shows the count as a bare number, unlike the Files tab's "N files".
        assertEquals("1", cell(grid, 0, R.id.textViewFolderItemCount));
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VideosHiddenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(main.getString(R.string.strMyVideos), open.getStringExtra("FOLDER_NAME"));
    }

    @Test
    public void foldersAreCreatedRenamedAndDeleted() throws Exception {
        GridView grid = openVideosTab();
        ((View) grid.getParent()).findViewById(R.id.fab).performClick();
        nameFolder("Trips");
        assertEquals("Trips", cell(grid, 1, R.id.textViewFolderName));
        Cursor images = new DatabaseHelper(main).getImageFolders();
        // Creating a video folder leaves the image folder list at a single row, because folders
        // are stored per kind.
        assertEquals(1, images.getCount());

        // A real temporary file lets the test check that deleting the folder removes it from disk.
        File video = File.createTempFile("trip", ".mp4");
        new DatabaseHelper(main).addHiddenFile("/a/trip.mp4", video.getPath(), "Trips", "Videos", 0);
        menu(grid, 1, R.id.layRename);
        nameFolder("Holidays");
        assertEquals("Holidays", cell(grid, 1, R.id.textViewFolderName));
        // The rename also moved the video row to "Holidays".
        assertEquals(1, new DatabaseHelper(main).getHiddenFiles("Holidays", "Videos").getCount());

        menu(grid, 1, R.id.layDelete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(video.exists());
        assertEquals(0, new DatabaseHelper(main).getHiddenFiles("Holidays", "Videos").getCount());
    }

    @Test
    public void blankOrTakenNamesAreRefusedAndTheLastFolderStays() {
        GridView grid = openVideosTab();
        ((View) grid.getParent()).findViewById(R.id.fab).performClick();
        nameFolder("");
        assertEquals(main.getString(R.string.strFolderNameCanNotBeBlank), ShadowToast.getTextOfLatestToast());
        // The default folder's name is already taken, so it is refused like any duplicate.
        nameFolder(main.getString(R.string.strMyVideos));
        assertEquals(main.getString(R.string.strFolderNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getAdapter().getCount());
        grid.getChildAt(0).findViewById(R.id.imageViewMenu).performClick();
        // With only one folder left, its menu hides the delete entry.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.layDelete).getVisibility());
    }
}
