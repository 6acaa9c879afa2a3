/*
 * SQLite storage for the vault, kept in two tables created on first open. Each hidden-file row
 * holds the original path, the hidden path, a folder name, a kind and a sync flag. Files point to
 * their folder by its name text plus kind, not by folder id. Because of that, renaming or emptying
 * a folder needs both a folder-row change and a matching updateFolderFiles call. Each method opens
 * the database on demand, and the query methods hand back open cursors for the caller to use.
 */
package com.ixlevik.clockplus.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The vault database: one table of hidden files for all kinds and one table of folders for all
 * kinds, so ids are unique across kinds. The file is copied as is to the cloud backups.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "clockplusDB";

    private static final String HIDDEN_FILES = "HiddenFiles";
    private static final String FOLDERS = "Folders";

    public DatabaseHelper(Context context) {
        // No cursor factory and version 1, so onCreate runs once, when the database file does not
        // yet exist.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Old name = the original path, new name = the hidden path.
        db.execSQL("CREATE TABLE " + HIDDEN_FILES + " (HiddenFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "HiddenFilesOldName TEXT, HiddenFilesNewName TEXT, HiddenFilesFolder TEXT, "
                + "HiddenFilesType TEXT, HiddenFilesIsSync INTEGER)");
        // The password is stored exactly as passed; the tests insert an empty string.
        db.execSQL("CREATE TABLE " + FOLDERS + " (FoldersColumnID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "FoldersName TEXT, FoldersPassword TEXT, FoldersType TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* ---------- hidden files; type is "Images", "Videos" or "Files" ---------- */

    public void addHiddenFile(String oldName, String newName, String folder, String type, int isSync) {
        ContentValues values = new ContentValues();
        values.put("HiddenFilesOldName", oldName);
        values.put("HiddenFilesNewName", newName);
        values.put("HiddenFilesFolder", folder);
        values.put("HiddenFilesType", type);
        values.put("HiddenFilesIsSync", isSync);
        // The new row id returned by insert is not kept; callers find the row again by its hidden
        // path or by folder and kind.
        getWritableDatabase().insert(HIDDEN_FILES, null, values);
    }

    public void deleteHiddenFile(String newName) {
        // Removes every row with this hidden path, duplicates included; the file on disk is left
        // to the caller.
        getWritableDatabase().delete(HIDDEN_FILES, "HiddenFilesNewName = ?", new String[]{newName});
    }

    /**
     * Ascending id: the screens index this query by position.
     */
    public Cursor getHiddenFiles(String folder, String type) {
        // AUTOINCREMENT ids are never reused, so ascending id is insertion order and positions
        // stay stable between queries.
        return getReadableDatabase().query(HIDDEN_FILES, null, "HiddenFilesFolder = ? AND HiddenFilesType = ?",
                new String[]{folder, type}, null, null, "HiddenFilesColumnID ASC");
    }

    /**
     * Same ordering, but across every folder of the kind.
     */
    public Cursor getHiddenFiles(String type) {
        return getReadableDatabase().query(HIDDEN_FILES, null, "HiddenFilesType = ?",
                new String[]{type}, null, null, "HiddenFilesColumnID ASC");
    }

    public void setSyncStatus(String id, int isSync) {
        ContentValues values = new ContentValues();
        values.put("HiddenFilesIsSync", isSync);
        // The id is the decimal text of HiddenFilesColumnID; SQLite converts it for comparison
        // because the column has INTEGER affinity.
        getWritableDatabase().update(HIDDEN_FILES, values, "HiddenFilesColumnID = ?", new String[]{id});
    }

    public void updateBackupStatus(String newName, int isSync) {
        ContentValues values = new ContentValues();
        values.put("HiddenFilesIsSync", isSync);
        // Sets the same flag as setSyncStatus, but matched by hidden path, so every row sharing
        // that path changes.
        getWritableDatabase().update(HIDDEN_FILES, values, "HiddenFilesNewName = ?", new String[]{newName});
    }

    public void updateFolderFiles(String from, String to, String type) {
        ContentValues values = new ContentValues();
        values.put("HiddenFilesFolder", to);
        // Only rows of the given kind move. For example, renaming Images "Trips" to "Travel"
        // leaves a Videos folder named "Trips" with its files.
        getWritableDatabase().update(HIDDEN_FILES, values, "HiddenFilesFolder = ? AND HiddenFilesType = ?",
                new String[]{from, type});
    }

    /* ---------- folders; each typed getter names its columns as that tab reads them ---------- */

    public Cursor getImageFolders() {
        return getFolders("Images");
    }

    public Cursor getVideoFolders() {
        return getFolders("Videos");
    }

    public Cursor getFileFolders() {
        return getFolders("Files");
    }

    private Cursor getFolders(String type) {
        // The kind is concatenated into the column aliases, so each tab reads its own column
        // names. For "Videos" the result columns are FoldersTableVideosColumnID and
        // FoldersTableVideosName, filtered to Videos rows in id order. Only the three fixed kind
        // strings reach this method.
        return getReadableDatabase().rawQuery("SELECT FoldersColumnID AS FoldersTable" + type + "ColumnID, "
                + "FoldersName AS FoldersTable" + type + "Name FROM " + FOLDERS
                + " WHERE FoldersType = ? ORDER BY FoldersColumnID", new String[]{type});
    }

    public void insertImageFolder(String name, String password) {
        insertFolder(name, password, "Images");
    }

    public void insertVideoFolder(String name, String password) {
        insertFolder(name, password, "Videos");
    }

    public void insertFileFolder(String name, String password) {
        insertFolder(name, password, "Files");
    }

    private void insertFolder(String name, String password, String type) {
        ContentValues values = new ContentValues();
        values.put("FoldersName", name);
        values.put("FoldersPassword", password);
        values.put("FoldersType", type);
        // No uniqueness check happens here; the screens call folderExists first and refuse a taken
        // name.
        getWritableDatabase().insert(FOLDERS, null, values);
    }

    public boolean folderExists(String name) {
        // Matches the name in any kind, using SQLite's default case-sensitive text comparison. An
        // image folder "Trips" therefore also blocks a video folder "Trips".
        Cursor cursor = getReadableDatabase().query(FOLDERS, null, "FoldersName = ?", new String[]{name},
                null, null, null);
        boolean exists = cursor.getCount() > 0;
        // Closed here, unlike the cursors returned by the getters.
        cursor.close();
        return exists;
    }

    public void renameFolder(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("FoldersName", name);
        // Changes only the folder row; its files keep the old name until updateFolderFiles moves
        // them.
        getWritableDatabase().update(FOLDERS, values, "FoldersColumnID = ?", new String[]{id});
    }

    public void deleteFolder(String id) {
        // Deletes the folder row only; its file rows and files on disk must be removed separately.
        getWritableDatabase().delete(FOLDERS, "FoldersColumnID = ?", new String[]{id});
    }
}
