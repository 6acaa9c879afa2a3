/*
 * Keeps this app's activities open only while the app is in front and the device is unlocked. When
 * a screen pauses, onPause runs two static checks in order: the lock check first, then the
 * foreground check. If either one is true, the app's stacked activities are closed with
 * finishAffinity.
 */
package com.ixlevik.clockplus.activities;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class BaseActivity extends AppCompatActivity {
    // The permission screens do not count as another app.
    public static boolean isOtherAppInForeground(Context context) {
        // Only the topmost task is requested; an empty list, or a top task with no top activity,
        // counts as no other app.
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (!runningTasks.isEmpty()) {
            ComponentName componentName = runningTasks.get(0).topActivity;
            if (componentName != null) {
                String packageName = componentName.getPackageName();
                // Apart from the two excluded packages, the top activity counts as another app
                // exactly when its package differs from this app's own.
                return (packageName.equals("com.google.android.permissioncontroller") || packageName.equals("com.google.android.packageinstaller")) ? false : !packageName.equals(context.getPackageName());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isScreenLocked(Context context) {
        // Starts as locked, so a showing keyguard returns true without asking the power service;
        // otherwise the result is the inverse of whether the screen is interactive.
        boolean locked = true;
        if (!((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive is used from API 20 on, and isScreenOn on older releases.
            locked = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn());
        }
        return locked;
    }

    @Override
    public void onPause() {
        // On a locked device, the home screen is launched in a new task and this app's affinity
        // stack is closed, so nothing of it is left behind the keyguard.
        if (isScreenLocked(this)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
            super.onPause();
        } else if (isOtherAppInForeground(this)) {
            finishAffinity();
            super.onPause();
        } else {
            super.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
