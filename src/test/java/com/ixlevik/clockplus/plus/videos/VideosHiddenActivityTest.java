/*
 * Robolectric tests for the hidden-videos screen of the My Videos folder. hide writes a 4096-byte
 * file into the vault and adds its database row with a given sync flag. open builds the screen and
 * drains the main looper. The tests cover unhide, delete, share, playback through the single-video
 * screen and the player, cloud badges, an empty selection, and whether a backup service starts
 * under two auto-backup preferences. open is static because VideosGalleryVideosActivityTest also
 * starts its flow from this screen.
 */
package com.ixlevik.clockplus.plus.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixlevik.clockplus.plus.videos.VideosGalleryVideosActivityTest.idle;
import static com.ixlevik.clockplus.plus.videos.VideosGalleryVideosActivityTest.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideosHiddenActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();
    private VideosHiddenActivity activity;
    /**
     * The same vault location that the gallery test expects hidden videos to be moved into.
     */
    private final File vault = new File(ext, ".clockplus/.clockplus_DoNotDelete/.file");

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created up front, because hide writes into it directly.
        vault.mkdirs();
    }

    /**
     * Only the vault copy is written. The original path need not exist, and sync becomes the row's
     * backup flag.
     */
    private File hide(File original, int sync) throws Exception {
        File hidden = new File(vault, original.getName() + "_1");
        try (FileOutputStream out = new FileOutputStream(hidden)) { out.write(new byte[4096]); }
        new DatabaseHelper(app).addHiddenFile(original.getAbsolutePath(), hidden.getAbsolutePath(), "My Videos", "Videos", sync);
        return hidden;
    }

    /**
     * The idle lets the rows loaded by the screen reach the grid before a test reads it.
     */
    static VideosHiddenActivity open() {
        VideosHiddenActivity screen = Robolectric.buildActivity(VideosHiddenActivity.class,
                new Intent().putExtra("FOLDER_NAME", "My Videos")).setup().get();
        idle();
        return screen;
    }

    private static GridView grid(Activity a) { return a.findViewById(R.id.gridView1); }

    /**
     * Deletes the current selection by confirming the dialog's positive button, then lets the
     * results post.
     */
    private void delete() {
        activity.findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Takes the next recorded service start, so each call consumes one. It gives the class name
     * relative to the package, such as .backup.BackupToCloudService, or null when no start is
     * left.
     */
    private static String startedService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return service == null ? null : service.getComponent().getShortClassName();
    }

    @Test
    public void unhideRestoresTheVideoToItsFolder() throws Exception {
        File original = new File(ext, "Movies/trip.mp4");
        // The parent folder is created so the restore has somewhere to go.
        original.getParentFile().mkdirs();
        File hidden = hide(original, 0);
        hide(new File(ext, "Movies/zoo.mp4"), 0);
        activity = open();
        select(activity, 0);
        // With one of two videos selected, the title shows (1/2).
        assertEquals(activity.getString(R.string.strSelectVideos) + "(1/2)",
                ((TextView) activity.findViewById(R.id.textViewSelectImages)).getText().toString());
        activity.findViewById(R.id.layHide).performClick();
        idle();

        assertTrue(original.exists());
        assertFalse(hidden.exists());
        // The restored path is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(original.getAbsolutePath()));
        assertEquals(1, new DatabaseHelper(app).getHiddenFiles("My Videos", "Videos").getCount());
        assertEquals(1, grid(activity).getAdapter().getCount());
        assertEquals(".backup.BackupToCloudService", startedService());
    }

    @Test
    public void deleteAndShareTheSelectedHiddenVideos() throws Exception {
        File hidden = hide(new File(ext, "Movies/trip.mp4"), 0);
        activity = open();
        select(activity, 0);
        activity.findViewById(R.id.layShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(hidden.getName()));

        delete();
        assertFalse(hidden.exists());
        assertEquals(0, new DatabaseHelper(app).getHiddenFiles("My Videos", "Videos").getCount());
        // Deleting the only video shows the empty-folder view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void tappingAHiddenVideoPlaysIt() throws Exception {
        hide(new File(ext, "Movies/trip.mp4"), 0);
        File zoo = hide(new File(ext, "Movies/zoo.mp4"), 0);
        activity = open();
        // Position 1 is zoo. The player gets the vault path itself and sets it on its VideoView.
        grid(activity).performItemClick(grid(activity).getChildAt(1), 1, 0);
        Intent single = shadowOf(activity).getNextStartedActivity();
        Intent player = shadowOf(Robolectric.buildActivity(VideosHiddenSingleActivity.class, single).setup().get())
                .getNextStartedActivity();
        assertEquals(zoo.getAbsolutePath(), player.getStringExtra("VIDEO_LINK"));
        Activity playing = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        assertEquals(zoo.getAbsolutePath(), shadowOf((VideoView) playing.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void cloudBadgesAndAnEmptySelection() throws Exception {
        hide(new File(ext, "Movies/trip.mp4"), 1);
        hide(new File(ext, "Movies/zoo.mp4"), 0);
        activity = open();
        // The row added with sync 1 shows the cloud badge, and the row with 0 hides it.
        assertEquals(View.VISIBLE, grid(activity).getChildAt(0).findViewById(R.id.imageViewCloud).getVisibility());
        assertEquals(View.GONE, grid(activity).getChildAt(1).findViewById(R.id.imageViewCloud).getVisibility());

        select(activity, 0);
        // A tap on the cell selected by the long press deselects it, leaving nothing selected, so
        // hide only shows a toast.
        grid(activity).performItemClick(grid(activity).getChildAt(0), 0, 0);
        activity.findViewById(R.id.layHide).performClick();
        assertEquals(activity.getString(R.string.strNoVideosSelected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticBackupFollowsTheSwitches() throws Exception {
        hide(new File(ext, "Movies/trip.mp4"), 0);
        hide(new File(ext, "Movies/zoo.mp4"), 0);
        // With only Google Drive auto-backup turned off, a delete still starts the backup service.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_google_drive_auto_backup", false).commit();
        activity = open();
        select(activity, 0);
        delete();
        // This call consumes that start, so the later null check sees only the second delete.
        assertEquals(".backup.BackupToCloudService", startedService());

        // With Dropbox auto-backup off as well, the second delete starts no service. Both rows are
        // gone after the two deletes.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_dropbox_auto_backup", false).commit();
        select(activity, 0);
        delete();
        assertEquals(0, new DatabaseHelper(app).getHiddenFiles("My Videos", "Videos").getCount());
        assertNull(startedService());
    }
}
