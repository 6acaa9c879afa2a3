/*
 * Tests picking the first PIN with the clock hands. Each hour sector is 30 degrees and each minute
 * 6, so 93 degrees and 15 minutes make "0315". An entry must be confirmed by the same entry. 00:00
 * and 10:10 are refused and a mismatch starts over. A confirmed PIN leads to question setup, or
 * straight to the clock when a question is already saved.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;

import android.view.View;

import com.ixlevik.clockplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PINSetupActivityTest {

    @Test
    public void confirmedPinIsSavedAndLeadsToTheQuestion() {
        PINSetupActivity setup = stopped(PINSetupActivity.class);
        assertEquals("00", text(setup, R.id.hourtext));
        assertEquals("00", text(setup, R.id.mintext));

        enter(setup, 93, 15);
        assertEquals(setup.getString(R.string.strSetupPINInformation2), text(setup, R.id.textViewInformation));
        enter(setup, 93, 15);
        assertEquals("0315", prefs().getString("password", ""));
        assertEquals(SecurityQuestionSetupActivity.class.getName(), next(setup));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void handsSnapAndRefusedOrDifferentPinsStartOver() {
        PINSetupActivity setup = stopped(PINSetupActivity.class);
        View hour = setup.findViewById(R.id.hour);
        // 100 degrees falls in hour 3, and the hand snaps back to 90, the start of that sector.
        turn(hour, 100);
        assertEquals("03", text(setup, R.id.hourtext));
        assertEquals(90f, hour.getRotation(), 0f);
        backToTwelve(hour);
        assertEquals("00", text(setup, R.id.hourtext));
        setup.findViewById(R.id.clockcenter).performClick();
        String refused = setup.getString(R.string.strYouCanNotSet0000AsPIN);
        assertEquals(refused, text(setup, R.id.textViewInformation));
        // 300 degrees is hour 10 and the minute is 10, so 10:10 is refused too, with that time in
        // the message where 00:00 stood.
        enter(setup, 300, 10);
        assertEquals(refused.replace("00:00", "10:10"), text(setup, R.id.textViewInformation));

        turn(hour, 100);
        // 357 degrees is 59.5 minute steps, shown as "59", so the first entry is 03:59 and the
        // later 04:20 does not match it.
        turn(setup.findViewById(R.id.min1), 357);
        assertEquals("59", text(setup, R.id.mintext));
        setup.findViewById(R.id.clockcenter).performClick();
        enter(setup, 123, 20);
        assertEquals(setup.getString(R.string.strPINNotMatchPleaseTryAgain), ShadowToast.getTextOfLatestToast());
        assertEquals(setup.getString(R.string.strSetupPINInformation), text(setup, R.id.textViewInformation));
        assertEquals("00", text(setup, R.id.hourtext));
        assertNull(next(setup));
        // After the mismatch nothing was started and no password key exists.
        assertFalse(prefs().contains("password"));

        // With a question already saved, the confirmed PIN goes to ClockActivity instead of
        // question setup.
        prefs().edit().putString("question", "Pet?").commit();
        enter(setup, 123, 20);
        enter(setup, 123, 20);
        assertEquals("0420", prefs().getString("password", ""));
        assertEquals(ClockActivity.class.getName(), next(setup));
    }
}
