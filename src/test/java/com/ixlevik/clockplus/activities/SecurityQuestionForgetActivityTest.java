/*
 * Tests recovery through the security question. The saved question is shown, and the typed answer
 * is compared with the saved one regardless of case. The result appears as an alert: the PIN on a
 * match, a mismatch message otherwise. The fingerprint path is driven by calling the listener held
 * by the screen's fingerprint helper.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixlevik.clockplus.R;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionForgetActivityTest {

    /**
     * Types the answer, presses the check control and returns the message of the latest alert
     * dialog.
     */
    private static String answer(SecurityQuestionForgetActivity forget, String answer) {
        ((EditText) forget.findViewById(R.id.editText2)).setText(answer);
        forget.findViewById(R.id.TextView02).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rightAnswerInAnyCaseShowsThePinAndAFingerprintOpensPinChange() {
        prefs().edit().putString("password", "0315").putString("question", "Pet?").putString("answer", "Rex").commit();
        SecurityQuestionForgetActivity forget = open(SecurityQuestionForgetActivity.class);
        assertEquals("Pet?", text(forget, R.id.editText1));
        assertEquals(forget.getString(R.string.strYourPINIs) + " 0315", answer(forget, "rEX"));
        assertEquals(forget.getString(R.string.strAnswerNotMatchPleaseTryAgain), answer(forget, "Max"));

        // Reflection reaches the private fingerprintHelper field and then that helper's listener
        // field.
        Object helper = ReflectionHelpers.getField(forget, "fingerprintHelper");
        FahListener listener = ReflectionHelpers.getField(helper, "listener");
        // A failed reading starts nothing, and a successful one starts PINChangeActivity.
        listener.onFingerprintStatus(false, 1, "no match");
        assertNull(next(forget));
        listener.onFingerprintStatus(true, 0, null);
        assertEquals(PINChangeActivity.class.getName(), next(forget));
    }
}
