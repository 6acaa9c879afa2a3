/*
 * Checks which screen the launcher leads to by running Start.launch and comparing the class of the
 * activity it returns. The first check uses empty preferences; the second uses preferences saved
 * as after set-up.
 */
package com.ixlevik.clockplus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixlevik.clockplus.activities.ClockActivity;
import com.ixlevik.clockplus.activities.LanguageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallStartsWithTheLanguage() throws Exception {
        assertEquals(LanguageActivity.class, Start.launch().getClass());
    }

    @Test
    public void setUpInstallStartsWithTheClock() throws Exception {
        // These preferences together are the saved state the second check treats as a finished
        // set-up: a language, a cleared first-launch flag, and a password, question and answer.
        // BackupScreens.prepare writes the same values.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("pref_selected_language_code", "en").putBoolean("pref_first_app_launch", false)
                .putString("password", "0315").putString("question", "Pet?").putString("answer", "Rex").commit();
        assertEquals(ClockActivity.class, Start.launch().getClass());
    }
}
