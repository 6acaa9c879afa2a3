/*
 * Tests hiding the launcher icon. The switch toggles NavigationActivity's enabled state and the
 * pref_hide_app flag, and a reopened screen reads the switch state back. The manage-space link
 * opens this app's details settings and closes the screen.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.ixlevik.clockplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HideAppIconActivityTest {

    private static int launcherState() {
        // Reads the enabled state of NavigationActivity's component, which is what the switch
        // toggles.
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), NavigationActivity.class));
    }

    @Test
    public void switchHidesAndShowsTheLauncherAndLinkOpensAppInfo() {
        HideAppIconActivity hide = open(HideAppIconActivity.class);
        CompoundButton hideSwitch = hide.findViewById(R.id.SwitchHideApp);
        hideSwitch.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        // The flag is saved as the string "true" or "false", not as a boolean.
        assertEquals("true", prefs().getString("pref_hide_app", ""));

        // A new screen must show the switch on, so its state comes from storage and not from the
        // old instance.
        hide = open(HideAppIconActivity.class);
        hideSwitch = hide.findViewById(R.id.SwitchHideApp);
        assertTrue(hideSwitch.isChecked());
        hideSwitch.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherState());
        assertEquals("false", prefs().getString("pref_hide_app", ""));

        hide.findViewById(R.id.textViewTryManageSpace).performClick();
        Intent appInfo = shadowOf(hide).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), appInfo.getData());
        // Opening app details also finishes the screen.
        assertTrue(hide.isFinishing());
    }
}
