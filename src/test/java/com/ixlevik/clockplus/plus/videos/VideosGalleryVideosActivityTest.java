/*
 * Robolectric tests for the device-video gallery. openDeviceFolder seeds two 2048-byte videos in a
 * Movies folder under a given root and walks from the hidden-videos screen through its floating
 * button to the folder grid, then into the video grid, starting each activity by hand from the
 * intent recorded by the previous one. The tests cover hiding, deleting, sharing, playback,
 * rescans and an SD-card root. idle and select are package-visible and are also used by
 * VideosHiddenActivityTest.
 */
package com.ixlevik.clockplus.plus.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.clockplus.FakeMediaStore;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.SdCardContext;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideosGalleryVideosActivityTest {

    /**
     * Drains every task queued on the paused main looper, including results that background tasks
     * post.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Before
    public void setUp() {
        // Scans and moves run inline, so they end before the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaStore.install();
    }

    private final File ext = Environment.getExternalStorageDirectory();

    /**
     * Checks on the way that the folder grid shows one folder with a count of 2, and that the
     * opened folder path is root plus /Movies.
     */
    private VideosGalleryVideosActivity openDeviceFolder(File root) throws Exception {
        FakeMediaStore.media(new File(root, "Movies"), "trip.mp4", 2048);
        FakeMediaStore.media(new File(root, "Movies"), "zoo.mp4", 2048);
        // The hidden-videos screen for My Videos is the entry point. Its floating button leads to
        // the device folders.
        Activity hidden = VideosHiddenActivityTest.open();
        hidden.findViewById(R.id.fab).performClick();
        Intent toFolders = shadowOf(hidden).getNextStartedActivity();
        // Robolectric only records started intents, so each recorded intent is built into the next
        // activity here.
        VideosGalleryFoldersActivity folders = Robolectric.buildActivity(VideosGalleryFoldersActivity.class, toFolders).setup().get();
        idle();
        GridView grid = folders.findViewById(R.id.gridView1);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("2", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewFolderItemCount)).getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent toVideos = shadowOf(folders).getNextStartedActivity();
        assertEquals(root + "/Movies", toVideos.getStringExtra("FOLDER_PATH"));
        VideosGalleryVideosActivity videos = Robolectric.buildActivity(VideosGalleryVideosActivity.class, toVideos).setup().get();
        idle();
        return videos;
    }

    /**
     * Hides the video at position 0 and reads it back from the My Videos rows. The first row's old
     * path must end in trip.mp4, and its new path is returned as the vault copy.
     */
    private static File hideFirst(VideosGalleryVideosActivity videos) {
        select(videos, 0);
        videos.findViewById(R.id.layHide).performClick();
        idle();
        Cursor row = new DatabaseHelper(videos).getHiddenFiles("My Videos", "Videos");
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(row.getColumnIndex("HiddenFilesOldName")).endsWith("/Movies/trip.mp4"));
        return new File(row.getString(row.getColumnIndex("HiddenFilesNewName")));
    }

    /**
     * Calls the long-click listener directly, so the item is selected without a touch sequence.
     */
    static void select(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.gridView1);
        // consumed, so the release is no click that would deselect the item again
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0));
    }

    @Test
    public void aRescanChangesTheFolderGridOnlyWhenItEnds() throws Exception {
        FakeMediaStore.media(new File(ext, "Movies"), "trip.mp4", 2048);
        List<Runnable> scans = new ArrayList<>();
        // Scans are collected instead of run, so the test chooses when each one executes.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<VideosGalleryFoldersActivity> folders = Robolectric.buildActivity(VideosGalleryFoldersActivity.class).setup();
        // First scan, queued while the activity was created.
        scans.remove(0).run();
        idle();
        GridView grid = folders.get().findViewById(R.id.gridView1);
        FakeMediaStore.media(new File(ext, "Clips"), "zoo.mp4", 2048);
        // Pausing and resuming queues a second scan, which now finds the new Clips folder as well.
        folders.pause().resume();
        // The scan has run, but its result is not yet delivered, so the grid still shows one
        // folder with a count of 1.
        scans.remove(0).run();
        assertEquals(1, grid.getAdapter().getCount());
        // A fresh cell is built with a null convertView, so it reflects the adapter's current data
        // even though the grid has not laid out again.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("1", ((TextView) cell.findViewById(R.id.textViewFolderItemCount)).getText().toString());
        idle();
        // Only after the posted result is delivered does the grid show both folders.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void hideMovesTheVideoIntoTheVaultAndOutOfTheMediaStore() throws Exception {
        VideosGalleryVideosActivity videos = openDeviceFolder(ext);
        File trip = new File(ext, "Movies/trip.mp4");
        File hidden = hideFirst(videos);
        assertTrue(hidden.getPath().contains("/.clockplus/.clockplus_DoNotDelete/.file/"));
        assertTrue(hidden.exists());
        assertFalse(trip.exists());
        // Hiding also drops the path from the fake media store, not only the file.
        assertFalse(FakeMediaStore.paths.contains(trip.getAbsolutePath()));
        assertEquals(1, ((GridView) videos.findViewById(R.id.gridView1)).getAdapter().getCount());
        assertEquals("com.ixlevik.clockplus.backup.BackupToCloudService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteAndShareTheSelectedDeviceVideos() throws Exception {
        VideosGalleryVideosActivity videos = openDeviceFolder(ext);
        File trip = new File(ext, "Movies/trip.mp4");
        select(videos, 0);
        videos.findViewById(R.id.layShare).performClick();
        // One selected device video is shared with ACTION_SEND and a single EXTRA_STREAM inside
        // the chooser intent.
        Intent send = shadowOf(videos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("trip.mp4"));

        videos.findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(trip.exists());
        assertFalse(FakeMediaStore.paths.contains(trip.getAbsolutePath()));
        assertEquals(1, ((GridView) videos.findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void tappingADeviceVideoPlaysIt() throws Exception {
        VideosGalleryVideosActivity videos = openDeviceFolder(ext);
        GridView grid = videos.findViewById(R.id.gridView1);
        // Position 1 is zoo.mp4. The single-video screen then starts the player with the device
        // path as VIDEO_LINK.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent single = shadowOf(videos).getNextStartedActivity();
        Intent player = shadowOf(Robolectric.buildActivity(VideosGalleryVideosSingleActivity.class, single).setup().get())
                .getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(ext + "/Movies/zoo.mp4", player.getStringExtra("VIDEO_LINK"));
    }

    @Test
    @Config(shadows = SdCardContext.class)
    public void sdCardVideosAreCopiedAndAskForTheCardWithoutATree() throws Exception {
        // Index 1 is the second external files folder, which the SdCardContext shadow provides as
        // the SD card.
        File appDir = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[1];
        File sdVault = new File(appDir, ".clockplus_DoNotDelete/.file");
        sdVault.mkdirs();
        // The SD vault path and the internal storage root are stored before any screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putString("pref_ext_storage_path", sdVault.getAbsolutePath())
                .putString("pref_int_storage_name", ext.getAbsolutePath()).commit();
        VideosGalleryVideosActivity videos = openDeviceFolder(SdCardContext.root());
        // Without a granted tree, hiding from the SD card leaves the original in place, and the
        // vault copy lands in the SD vault.
        File hidden = hideFirst(videos);
        assertEquals(sdVault, hidden.getParentFile());
        assertTrue(hidden.exists() && new File(SdCardContext.root(), "Movies/trip.mp4").exists());
        // The dialog's button asks for a document tree, started for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Intent tree = shadowOf(videos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());

        // Unhiding the copy from the hidden screen restores it to the clockplus folder on primary
        // storage and tells the media scanner about it.
        VideosHiddenActivity vault = VideosHiddenActivityTest.open();
        select(vault, 0);
        vault.findViewById(R.id.layHide).performClick();
        idle();
        File restored = new File(ext, "clockplus/trip.mp4");
        assertTrue(restored.exists());
        assertFalse(hidden.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(restored.getAbsolutePath()));
    }
}
