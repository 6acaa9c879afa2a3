package com.ixlevik.clockplus;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * A device with an SD card: the second app files folder lies on a removable volume, as a device
 * with an SD card lists it; Robolectric's context lists one volume only.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class SdCardContext extends ShadowContextImpl {

    /** The removable volume's root. */
    public static File root() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
    }

    /** The app's files folder on the removable volume. */
    public static File filesDir() {
        return new File(root(), "Android/data/com.ixlevik.clockplus/files");
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        return new File[]{getExternalFilesDir(type), filesDir()};
    }

    /** For code handed a context: base, with the SD card's files folder listed too. */
    public static Context wrap(Context base) {
        return new ContextWrapper(base) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{base.getExternalFilesDir(type), filesDir()};
            }
        };
    }
}
