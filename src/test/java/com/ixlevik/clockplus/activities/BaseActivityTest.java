/*
 * Checks that pausing a screen ends the task when another app or the lock screen comes in front.
 * paused builds a set-up screen and pauses it. onTop sets which package the shadow ActivityManager
 * reports at the top of its single running task.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static BaseActivity paused() {
        return Robolectric.buildActivity(SecurityQuestionChangeActivity.class,
                new Intent(app(), SecurityQuestionChangeActivity.class)).setup().pause().get();
    }

    private static void onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The activity name only has to lie in the given package; the package alone decides the
        // outcome.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void leavingForAnotherAppOrTheLockScreenEndsTheTask() {
        onTop(app().getPackageName());
        // The app's own package and the permission controller both keep the paused screen open;
        // only another app's package finishes it.
        assertFalse(paused().isFinishing());
        onTop("com.google.android.permissioncontroller");
        assertFalse(paused().isFinishing());
        onTop("com.other.app");
        assertTrue(paused().isFinishing());

        // The app's own package goes back on top first, so only the restricted input mode can
        // finish the screen here. In that case the screen also starts the home screen.
        onTop(app().getPackageName());
        shadowOf(app().getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        BaseActivity locked = paused();
        assertTrue(locked.isFinishing());
        assertTrue(shadowOf(locked).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
