/*
 * Tests first setup of the security question. A question with a blank answer is refused with a
 * toast, and nothing is saved or started. A full pair saves both keys, starts MainActivity and
 * finishes the screen.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.ixlevik.clockplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionSetupActivityTest {

    @Test
    public void questionAndAnswerAreSavedThenTheVaultOpens() {
        SecurityQuestionSetupActivity setup = open(SecurityQuestionSetupActivity.class);
        ((EditText) setup.findViewById(R.id.editText1)).setText("Pet?");
        // The answer field is still empty here, so this click checks the blank rule.
        setup.findViewById(R.id.TextView02).performClick();
        assertEquals(setup.getString(R.string.strAnswerMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        assertNull(next(setup));
        assertFalse(prefs().contains("question"));

        ((EditText) setup.findViewById(R.id.editText2)).setText("Rex");
        // Now that an answer is typed, the same click saves the pair and moves on.
        setup.findViewById(R.id.TextView02).performClick();
        assertEquals("Pet?", prefs().getString("question", ""));
        assertEquals("Rex", prefs().getString("answer", ""));
        assertEquals(MainActivity.class.getName(), next(setup));
        assertTrue(setup.isFinishing());
    }
}
