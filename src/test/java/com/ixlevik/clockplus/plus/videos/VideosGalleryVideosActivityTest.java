package com.ixlevik.clockplus.plus.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideosGalleryVideosActivityTest {

    static final List<String> mediaStore = new ArrayList<>();

    public static class FakeMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(p);
            for (String path : mediaStore) cursor.addRow(new Object[]{1, "t", path, "video/mp4", 1});
            return cursor;
        }
        @Override public int delete(Uri uri, String s, String[] args) { return mediaStore.remove(args[0]) ? 1 : 0; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static final File card = ShadowEnvironment.addExternalDir("card");

    @Implements(className = "android.app.ContextImpl")
    public static class ShadowCardContext extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), new File(card, "Android/data/com.ixlevik.clockplus/files")};
        }
    }

    static void video(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[2048]); }
        mediaStore.add(file.getAbsolutePath());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Before
    public void setUp() {
        mediaStore.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        new File(ext, ".clockplus/.clockplus_DoNotDelete/.file").mkdirs();
    }

    private final File ext = Environment.getExternalStorageDirectory();

    private VideosGalleryVideosActivity openDeviceFolder(File root) throws Exception {
        video(new File(root, "Movies"), "trip.mp4");
        video(new File(root, "Movies"), "zoo.mp4");
        Activity hidden = VideosHiddenActivityTest.open();
        hidden.findViewById(R.id.fab).performClick();
        Intent toFolders = shadowOf(hidden).getNextStartedActivity();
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

    private static File hideFirst(VideosGalleryVideosActivity videos) {
        select(videos, 0);
        videos.findViewById(R.id.layHide).performClick();
        idle();
        Cursor row = new DatabaseHelper(videos).getHiddenFiles("My Videos", "Videos");
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(row.getColumnIndex("HiddenFilesOldName")).endsWith("/Movies/trip.mp4"));
        return new File(row.getString(row.getColumnIndex("HiddenFilesNewName")));
    }

    static void select(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.gridView1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
    }

    @Test
    public void hideMovesTheVideoIntoTheVaultAndOutOfTheMediaStore() throws Exception {
        VideosGalleryVideosActivity videos = openDeviceFolder(ext);
        File trip = new File(ext, "Movies/trip.mp4");
        File hidden = hideFirst(videos);
        assertTrue(hidden.getPath().contains("/.clockplus/.clockplus_DoNotDelete/.file/"));
        assertTrue(hidden.exists());
        assertFalse(trip.exists());
        assertFalse(mediaStore.contains(trip.getAbsolutePath()));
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
        Intent send = shadowOf(videos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("trip.mp4"));

        videos.findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(trip.exists());
        assertFalse(mediaStore.contains(trip.getAbsolutePath()));
        assertEquals(1, ((GridView) videos.findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void tappingADeviceVideoPlaysIt() throws Exception {
        VideosGalleryVideosActivity videos = openDeviceFolder(ext);
        GridView grid = videos.findViewById(R.id.gridView1);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent single = shadowOf(videos).getNextStartedActivity();
        Intent player = shadowOf(Robolectric.buildActivity(VideosGalleryVideosSingleActivity.class, single).setup().get())
                .getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(ext + "/Movies/zoo.mp4", player.getStringExtra("VIDEO_LINK"));
    }

    @Test
    @Config(shadows = ShadowCardContext.class)
    public void sdCardVideosAreCopiedAndAskForTheCardWithoutATree() throws Exception {
        File appDir = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[1];
        File sdVault = new File(appDir, ".clockplus_DoNotDelete/.file");
        sdVault.mkdirs();
        new File(ext, "clockplus").mkdirs();
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putString("pref_ext_storage_path", sdVault.getAbsolutePath())
                .putString("pref_int_storage_name", ext.getAbsolutePath()).commit();
        VideosGalleryVideosActivity videos = openDeviceFolder(card);
        File hidden = hideFirst(videos);
        assertEquals(sdVault, hidden.getParentFile());
        assertTrue(hidden.exists() && new File(card, "Movies/trip.mp4").exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Intent tree = shadowOf(videos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());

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
