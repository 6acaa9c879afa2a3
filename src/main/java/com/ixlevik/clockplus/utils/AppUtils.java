/*
 * Every preference helper reads and writes the one private file "preferences", which other helpers
 * here also consult for the language code, the SAF tree and the auto-backup switches. File-kind
 * checks compare the lower-cased text after the last dot with fixed extension lists. Storage
 * helpers classify a path by prefix against primary storage and a removable root taken from the
 * second app files folder, and walk a stored SAF tree to reach folders on that volume. The rest
 * wrap media scanning, FileProvider sharing, colour darkening, a connectivity check and the backup
 * service start.
 */
package com.ixlevik.clockplus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.ixlevik.clockplus.backup.BackupToCloudService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: preferences (file "preferences"), language, storage
 * paths, file kinds, media store and sharing.
 */
public class AppUtils {

    /**
     * Entries are lower case because getExtension lower-cases before the lookup, so "PHOTO.JPG"
     * matches "jpg".
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "webm", "flv", "wmv", "m4v");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "wma", "mid");

    /** Makes names given within one millisecond differ. */
    private static int nameCounter = 0;

    /* ---------- preferences ---------- */

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void setStringPref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void setIntPref(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Applies the chosen language to the activity's resources; with none chosen ("") the system
     * locale stays. Called before setContentView.
     */
    public static void setupActivity(Activity activity) {
        // An empty string is the default and means no language was chosen.
        String code = getStringPref(activity, "pref_selected_language_code", "");
        if (!code.equals("")) {
            Resources resources = activity.getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            // The stored code is used as a bare language, for example "de", with no country part.
            config.setLocale(new Locale(code));
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /* ---------- files and storage ---------- */

    public static String formatFileSize(long size) {
        // The threshold is 1,048,576 bytes: 1,572,864 bytes gives "1.50 MB" and 512 gives "0.50
        // KB". Locale.US keeps a dot as the decimal mark whatever the device language.
        if (size >= 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", size / (1024.0 * 1024.0));
        }
        return String.format(Locale.US, "%.2f KB", size / 1024.0);
    }

    public static String getFileName(String path) {
        // With no slash lastIndexOf gives -1, so the whole string is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * A new name from the path's file name, unique to this call, with the extension kept last.
     */
    public static synchronized String getNewFileName(String path) {
        // Only the file name is split, so dots in folder names never count as the extension.
        String name = getFileName(path);
        int dot = name.lastIndexOf(".");
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        // For "/a/photo.jpg" this gives "photo_" followed by the milliseconds, then the counter,
        // then ".jpg"; a dotless "README" keeps no extension. The method is synchronized so two
        // threads never read the same counter value.
        return base + "_" + System.currentTimeMillis() + (nameCounter++) + extension;
    }

    private static String getExtension(String path) {
        // For "/a/clip.MP4" this gives "mp4"; a dotless path such as "/dcim/clip" yields the whole
        // path, which matches none of the lists.
        return path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.US);
    }

    public static boolean isImageFile(String path) {
        return IMAGE_EXTENSIONS.contains(getExtension(path));
    }

    public static boolean isVideoFile(String path) {
        return VIDEO_EXTENSIONS.contains(getExtension(path));
    }

    public static boolean isAudioFile(String path) {
        return AUDIO_EXTENSIONS.contains(getExtension(path));
    }

    /**
     * The removable volume's root: the part of the second app files folder before "/Android", or
     * null when there is no second volume.
     */
    private static String getRemovableRoot(Context context) {
        // Index 0 is primary storage; index 1 is the first secondary volume, and an entry is null
        // while its volume is unavailable.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length > 1 && dirs[1] != null) {
            String path = dirs[1].getAbsolutePath();
            int end = path.indexOf("/Android");
            // For example "/storage/XXXX-XXXX/Android/data/<package>/files" gives
            // "/storage/XXXX-XXXX".
            return end < 0 ? path : path.substring(0, end);
        }
        return null;
    }

    /**
     * 0 = primary storage, 1 = removable volume, 2 = anywhere else.
     */
    public static int getStorageType(Context context, String path) {
        // Primary storage is tested first, so a path there returns 0 without touching the
        // removable volume.
        if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return 0;
        }
        String removableRoot = getRemovableRoot(context);
        if (removableRoot != null && path.startsWith(removableRoot)) {
            return 1;
        }
        return 2;
    }

    /**
     * The SAF folder dirPath on the removable volume, walked from the stored tree of that volume's
     * root; null when there is no tree or a folder is missing.
     */
    public static DocumentFile getDocumentFile(String dirPath, Context context) {
        String tree = getStringPref(context, "pref_ext_uri_tree", "");
        String removableRoot = getRemovableRoot(context);
        // Both the stored tree and a mounted removable volume are needed to resolve anything.
        if (tree.equals("") || removableRoot == null) {
            return null;
        }
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(tree));
        // Assumes dirPath starts with the removable root: with root "/storage/X",
        // "/storage/X/Hidden/Photos" leaves "/Hidden/Photos", whose empty first segment is skipped
        // before "Hidden" and "Photos" are looked up in turn. A dirPath equal to the root returns
        // the tree itself.
        for (String segment : dirPath.substring(removableRoot.length()).split("/")) {
            if (segment.equals("")) {
                continue;
            }
            documentFile = documentFile.findFile(segment);
            if (documentFile == null) {
                return null;
            }
        }
        return documentFile;
    }

    public static void scanMediaFile(Context context, String path) {
        // With null MIME types the scanner infers each type from the extension, and with a null
        // callback nothing reports when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void removeFromMediaStore(Context context, String path) {
        // Removes the index rows whose stored path equals path exactly.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
    }

    /* ---------- sharing ---------- */

    public static void shareFiles(Context context, ArrayList<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // The authority is the package name plus ".provider", which must name the app's
            // FileProvider.
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
        }
        Intent intent;
        // One file is sent as a single stream; any other count, an empty list included, goes as a
        // list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // A wildcard type lets images, videos and other files be sent together.
        intent.setType("*/*");
        // The read grant lets the receiving app open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void sharePaths(Context context, ArrayList<String> paths) {
        ArrayList<File> files = new ArrayList<>();
        for (String path : paths) {
            files.add(new File(path));
        }
        shareFiles(context, files);
    }

    /* ---------- other ---------- */

    /**
     * The theme colour with its red, green and blue divided by factor: the darker clock background.
     */
    public static int adjustColor(int color, double factor) {
        // Alpha is kept and each channel divided, then truncated: factor 2 turns (255, 100, 50)
        // into (127, 50, 25).
        return Color.argb(Color.alpha(color), (int) (Color.red(color) / factor),
                (int) (Color.green(color) / factor), (int) (Color.blue(color) / factor));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSyncAllowed(Context context) {
        // Connectivity is the only condition checked.
        return isNetworkAvailable(context);
    }

    /**
     * Starts the backup service; after a hide, unhide or delete (manual false) only when an
     * automatic backup is switched on, and then only to the clouds whose switch is on.
     */
    public static void startSync(Context context, boolean manual) {
        // Both switches default to true, so until one is written as off every change starts the
        // service; a manual call skips the switch checks.
        if (manual || getBooleanPref(context, "pref_google_drive_auto_backup", true)
                || getBooleanPref(context, "pref_dropbox_auto_backup", true)) {
            // ContextCompat uses startForegroundService on Android 8.0 and later and startService
            // below.
            ContextCompat.startForegroundService(context,
                    new Intent(context, BackupToCloudService.class).putExtra("manual", manual));
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
