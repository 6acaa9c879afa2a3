/*
 * Robolectric tests for DatabaseHelper, which keeps hidden files and folders. Hidden rows are
 * queried by folder and kind or by kind alone, and come back in insertion order. They can be
 * removed or flagged as backed up by hidden path or by row ID, and moved to another folder for one
 * kind. Folder rows are kept per kind, with existence checks, renaming and deletion by ID.
 */
package com.ixlevik.clockplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Hidden paths of a query, in cursor order; also checks each row's backup flag. */
    private List<String> paths(Cursor cursor, int... isSync) {
        List<String> paths = new ArrayList<>();
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(cursor.getColumnIndex("HiddenFilesNewName")));
            // Flags are optional. When given, paths.size() - 1 is the index of the row just read,
            // so the flags are matched in cursor order.
            if (isSync.length > 0) {
                assertEquals(isSync[paths.size() - 1], cursor.getInt(cursor.getColumnIndex("HiddenFilesIsSync")));
            }
        }
        // The cursor is closed here, so each call needs a fresh query.
        cursor.close();
        return paths;
    }

    @Test
    public void hiddenFilesAreKeptPerFolderAndKind() {
        // Five rows across folders A and B and two kinds. A/Images gives a, d, e in insertion
        // order, and Images alone adds c from B.
        db.addHiddenFile("/o/a.jpg", "/h/a", "A", "Images", 0);
        db.addHiddenFile("/o/b.mp4", "/h/b", "A", "Videos", 0);
        db.addHiddenFile("/o/c.jpg", "/h/c", "B", "Images", 0);
        db.addHiddenFile("/o/d.jpg", "/h/d", "A", "Images", 0);
        db.addHiddenFile("/o/e.jpg", "/h/e", "A", "Images", 0);

        assertEquals(Arrays.asList("/h/a", "/h/d", "/h/e"), paths(db.getHiddenFiles("A", "Images")));
        assertEquals(Arrays.asList("/h/a", "/h/c", "/h/d", "/h/e"), paths(db.getHiddenFiles("Images")));

        // d is removed by its hidden path and e is flagged by its hidden path. a is flagged by its
        // row ID below, so A/Images reads back a, e with flags 1, 1, while c keeps 0.
        db.deleteHiddenFile("/h/d");
        db.updateBackupStatus("/h/e", 1);
        Cursor first = db.getHiddenFiles("A", "Images");
        first.moveToFirst();
        db.setSyncStatus(String.valueOf(first.getInt(first.getColumnIndex("HiddenFilesColumnID"))), 1);
        assertEquals("/o/a.jpg", first.getString(first.getColumnIndex("HiddenFilesOldName")));
        first.close();
        assertEquals(Arrays.asList("/h/a", "/h/e"), paths(db.getHiddenFiles("A", "Images"), 1, 1));
        assertEquals(Arrays.asList("/h/c"), paths(db.getHiddenFiles("B", "Images"), 0));

        // A's images move into B. Sorted by insertion, B then reads a, c, e, and A's video row b
        // stays where it was.
        db.updateFolderFiles("A", "B", "Images");
        assertEquals(Arrays.asList("/h/a", "/h/c", "/h/e"), paths(db.getHiddenFiles("B", "Images")));
        assertEquals(Arrays.asList("/h/b"), paths(db.getHiddenFiles("A", "Videos")));
    }

    @Test
    public void foldersAreKeptPerKind() {
        db.insertImageFolder("Pics", "1234");
        db.insertVideoFolder("Clips", "1234");
        db.insertFileFolder("Docs", "1234");
        db.insertFileFolder("More", "1234");

        // A video folder's name is found, so folderExists is not limited to image folders.
        assertTrue(db.folderExists("Clips"));
        assertFalse(db.folderExists("Other"));

        Cursor images = db.getImageFolders();
        assertEquals(1, images.getCount());
        images.moveToFirst();
        assertEquals("Pics", images.getString(images.getColumnIndex("FoldersTableImagesName")));
        images.close();
        Cursor videos = db.getVideoFolders();
        videos.moveToFirst();
        assertEquals("Clips", videos.getString(videos.getColumnIndex("FoldersTableVideosName")));
        videos.close();

        Cursor files = db.getFileFolders();
        assertEquals(2, files.getCount());
        files.moveToFirst();
        // IDs are read in cursor order, Docs first and then More, before one is renamed and the
        // other deleted.
        String docsId = String.valueOf(files.getInt(files.getColumnIndex("FoldersTableFilesColumnID")));
        files.moveToNext();
        String moreId = String.valueOf(files.getInt(files.getColumnIndex("FoldersTableFilesColumnID")));
        files.close();

        db.renameFolder(docsId, "Papers");
        db.deleteFolder(moreId);
        files = db.getFileFolders();
        assertEquals(1, files.getCount());
        files.moveToFirst();
        assertEquals("Papers", files.getString(files.getColumnIndex("FoldersTableFilesName")));
        files.close();
        // After the rename and the delete, neither old name exists and only Papers remains.
        assertFalse(db.folderExists("Docs"));
        assertFalse(db.folderExists("More"));
        assertTrue(db.folderExists("Papers"));
    }
}
