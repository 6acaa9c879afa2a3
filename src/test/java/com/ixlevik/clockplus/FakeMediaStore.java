package com.ixlevik.clockplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for the tests, which Robolectric lacks: the media paths it lists, and
 * every path the app asks it to remove.
 */
public class FakeMediaStore extends ContentProvider {

    public static final List<String> paths = new ArrayList<>();
    public static final List<String> removed = new ArrayList<>();

    /** An empty store under MediaStore's authority. */
    public static void register() {
        paths.clear();
        removed.clear();
        // A device creates the app's providers (Picasso's too) at start; Robolectric on first use.
        ShadowContentResolver.getProvider(Uri.parse("content://com.ixlevik.clockplus.com.squareup.picasso"));
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** An empty store, and the app's vault and public folders on the primary volume, which it returns. */
    public static File install() {
        register();
        File ext = Environment.getExternalStorageDirectory();
        new File(ext, ".clockplus/.clockplus_DoNotDelete/.file").mkdirs();
        new File(ext, "clockplus").mkdirs();
        return ext;
    }

    /** A file of size bytes in dir, listed in the store. */
    public static File media(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        paths.add(file.getPath());
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String path : paths) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? path : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        removed.add(args[0]);
        return paths.remove(args[0]) ? 1 : 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
