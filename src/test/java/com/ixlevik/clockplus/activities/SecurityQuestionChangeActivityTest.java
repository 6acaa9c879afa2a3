/*
 * Tests editing the security question in SecurityQuestionChangeActivity, which opens with the
 * saved question and answer filled in. A blank answer shows a toast, keeps the screen open and
 * leaves the saved answer alone. A filled pair replaces both keys and finishes the screen.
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
public class SecurityQuestionChangeActivityTest {

    @Test
    public void changedQuestionIsSavedAndEmptyAnswerRefused() {
        prefs().edit().putString("question", "Pet?").putString("answer", "Rex").commit();
        SecurityQuestionChangeActivity change = open(SecurityQuestionChangeActivity.class);
        assertEquals("Pet?", text(change, R.id.editText1));
        assertEquals("Rex", text(change, R.id.editText2));

        ((EditText) change.findViewById(R.id.editText2)).setText("");
        // Only the answer is cleared, so the blank rule is shown to apply to the answer while the
        // question is still filled.
        change.findViewById(R.id.TextView02).performClick();
        assertEquals(change.getString(R.string.strAnswerMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        assertEquals("Rex", prefs().getString("answer", ""));

        ((EditText) change.findViewById(R.id.editText1)).setText("Town?");
        ((EditText) change.findViewById(R.id.editText2)).setText("Oslo");
        // With both fields filled, the same TextView02 click saves the new pair.
        change.findViewById(R.id.TextView02).performClick();
        assertEquals("Town?", prefs().getString("question", ""));
        assertEquals("Oslo", prefs().getString("answer", ""));
        assertTrue(change.isFinishing());
    }
}
