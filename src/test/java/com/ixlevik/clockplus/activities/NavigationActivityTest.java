/*
 * Tests the two start screens, NavigationActivity and NavigationHiddenActivity, each of which
 * finishes at once and starts the next screen chosen from the saved preferences. Each step stores
 * one more key. No language leads to LanguageActivity, a language alone leads to the tutorial and
 * then PIN setup, a PIN leads to question setup, and a question with an answer leads to
 * ClockActivity.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.ixlevik.clockplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    /**
     * Opens the router, checks that it finished itself, and returns the class name it started.
     */
    private static String route(Class<? extends Activity> router) {
        Activity activity = open(router);
        assertTrue(activity.isFinishing());
        return next(activity);
    }

    @Test
    public void startRoutesThroughLanguageTutorialPinQuestionAndClock() throws Exception {
        assertEquals(LanguageActivity.class.getName(), route(NavigationActivity.class));
        assertEquals(PINSetupActivity.class.getName(), route(NavigationHiddenActivity.class));

        prefs().edit().putString("pref_selected_language_code", "en").commit();
        // follow builds the tutorial from the intent the router started. Continue sends it back to
        // NavigationActivity, which then asks for a PIN.
        TutorialActivity tutorial = follow(open(NavigationActivity.class), TutorialActivity.class);
        tutorial.findViewById(R.id.btnContinue).performClick();
        assertEquals(PINSetupActivity.class.getName(), next(follow(tutorial, NavigationActivity.class)));

        prefs().edit().putString("password", "0315").commit();
        assertEquals(SecurityQuestionSetupActivity.class.getName(), route(NavigationActivity.class));
        prefs().edit().putString("question", "Pet?").putString("answer", "Rex").commit();
        assertEquals(ClockActivity.class.getName(), route(NavigationActivity.class));
        assertEquals(ClockActivity.class.getName(), route(NavigationHiddenActivity.class));

        // The manifest's manage-space activity must be the hidden router, the entry that leads to
        // PIN setup or the clock.
        assertEquals(NavigationHiddenActivity.class.getName(),
                app().getPackageManager().getApplicationInfo(app().getPackageName(), 0).manageSpaceActivityName);
    }
}
