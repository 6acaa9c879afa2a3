/*
 * Tests changing the PIN on the clock face. setUp stores the old PIN "0315" and opens
 * PINChangeActivity with its hands at rest, and a new time must be entered twice to replace it. A
 * confirmed entry is saved and starts MainActivity. The refused 00:00 and a differing second entry
 * both keep the old PIN and start nothing.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;

import com.ixlevik.clockplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PINChangeActivityTest {

    private PINChangeActivity change;

    @Before
    public void setUp() {
        prefs().edit().putString("password", "0315").commit();
        change = stopped(PINChangeActivity.class);
    }

    @Test
    public void newPinConfirmedIsSavedAndTheVaultOpens() {
        // Hour hand at 123 degrees is hour 4 (123/30 rounded down), and the minute is 20, so both
        // entries give "0420".
        enter(change, 123, 20);
        enter(change, 123, 20);
        assertEquals("0420", prefs().getString("password", ""));
        assertEquals(MainActivity.class.getName(), next(change));
        assertTrue(change.isFinishing());
    }

    @Test
    public void refusedAndDifferentPinsKeepTheOldOne() {
        // Turning to 93 degrees first sets 3 o'clock, which backToTwelve needs as its start; that
        // call moves the hand to 12, giving an entry of 00:00.
        turn(change.findViewById(R.id.hour), 93);
        backToTwelve(change.findViewById(R.id.hour));
        change.findViewById(R.id.clockcenter).performClick();
        assertEquals(change.getString(R.string.strYouCanNotSet0000AsPIN), text(change, R.id.textViewInformation));

        enter(change, 123, 20);
        assertEquals(change.getString(R.string.strSetupPINInformation2), text(change, R.id.textViewInformation));
        // 213 degrees and 45 minutes give 07:45, which differs from 04:20. The entry restarts,
        // with the minute shown as "00".
        enter(change, 213, 45);
        assertEquals(change.getString(R.string.strPINNotMatchPleaseTryAgain), ShadowToast.getTextOfLatestToast());
        assertEquals(change.getString(R.string.strSetupPINInformation), text(change, R.id.textViewInformation));
        assertEquals("00", text(change, R.id.mintext));
        assertEquals("0315", prefs().getString("password", ""));
        assertNull(next(change));
    }
}
