/*
 * Follows first launch from NavigationActivity to LanguageActivity and picks a row. It checks the
 * saved code and name, then checks that the tutorial reached after it shows its text in German.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.ixlevik.clockplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @Test
    public void chosenLanguageIsSavedAndShownOnTheNextScreens() {
        LanguageActivity language = follow(open(NavigationActivity.class), LanguageActivity.class);
        ListView list = language.findViewById(R.id.listViewLanguage);
        // Row 7 is clicked through performItemClick with a freshly built row view; the assertions
        // below pin that row to the code "de".
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 0);
        language.findViewById(R.id.btnContinue).performClick();

        assertEquals("de", prefs().getString("pref_selected_language_code", ""));
        assertTrue(prefs().getString("pref_selected_language", "").contains(language.getString(R.string.germanGerman)));
        assertTrue(language.isFinishing());
        TutorialActivity tutorial = follow(follow(language, NavigationActivity.class), TutorialActivity.class);
        // The English and German tutorial strings must differ, or the last check could not tell
        // which language was applied.
        assertNotEquals(in("en", R.string.strTutorial), in("de", R.string.strTutorial));
        assertEquals(in("de", R.string.strTutorial), text(tutorial, R.id.textViewTutorial));
    }
}
