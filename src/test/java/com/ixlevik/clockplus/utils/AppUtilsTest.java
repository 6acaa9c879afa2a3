/*
 * Robolectric tests for AppUtils: its preference setters write the preferences file that
 * getSharedPreferences reads; getStorageType sorts paths by volume as 0 for primary, 1 for the SD
 * card and 2 for anything else; getNewFileName keeps the base name and extension.
 */
package com.ixlevik.clockplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixlevik.clockplus.SdCardContext;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferenceHelpersWriteTheFileTheScreensRead() {
        // The values are read back both directly from the preferences file and through getIntPref,
        // so setters and getter must use the same file.
        AppUtils.setStringPref(context, "password", "0315");
        AppUtils.setBooleanPref(context, "pref_first_app_launch", false);
        AppUtils.setIntPref(context, "pref_selected_app_number", 7);

        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertEquals("0315", prefs.getString("password", ""));
        assertFalse(prefs.getBoolean("pref_first_app_launch", true));
        assertEquals(7, AppUtils.getIntPref(context, "pref_selected_app_number", 0));
    }

    @Test
    public void storageTypeFollowsTheVolumeRoots() {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A path under the primary external directory gives 0, and a path on no known volume gives
        // 2.
        assertEquals(0, AppUtils.getStorageType(context, primary + "/DCIM/a.jpg"));
        assertEquals(2, AppUtils.getStorageType(context, "/somewhere/else/a.jpg"));

        // Robolectric's context lists one volume only, so the SD card's files folder is given here.
        Context withSdCard = SdCardContext.wrap(context);
        // A path under the simulated SD root gives 1.
        assertEquals(1, AppUtils.getStorageType(withSdCard, new File(SdCardContext.root(), "DCIM/a.jpg").getPath()));
    }

    @Test
    public void newFileNamesDifferAndKeepTheExtension() {
        // The same base name in two folders must still give different names, so the result does
        // not depend on the file name alone.
        String first = AppUtils.getNewFileName("/storage/emulated/0/DCIM/photo.jpg");
        String second = AppUtils.getNewFileName("/storage/emulated/0/Pictures/photo.jpg");

        assertNotEquals(first, second);
        assertTrue(first.startsWith("photo") && first.endsWith(".jpg") && !first.contains("/"));
        assertTrue(second.startsWith("photo") && second.endsWith(".jpg"));
    }
}
