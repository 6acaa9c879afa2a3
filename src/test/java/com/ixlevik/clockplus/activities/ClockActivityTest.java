/*
 * Tests the clock-face PIN screen. The saved PIN opens MainActivity, and a wrong one resets the
 * hands. The entry the test name calls ten past ten opens the security question, and a chosen
 * theme colours the screen. Each test first saves a password, question and answer. open, enter,
 * turn, text and next come from Screens.
 */
package com.ixlevik.clockplus.activities;

import static com.ixlevik.clockplus.activities.Screens.*;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockActivityTest {

    @Before
    public void setUp() {
        prefs().edit().putString("password", "0315").putString("question", "Pet?").putString("answer", "Rex").commit();
    }

    private static String hourNow() {
        // This is the twelve-hour hour the clock should show: for example, 15:xx gives "03" and
        // 12:xx gives "00".
        return String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 12);
    }

    @Test
    public void savedPinOpensTheVault() {
        String before = hourNow();
        ClockActivity clock = open(ClockActivity.class);
        String hour = text(clock, R.id.hourtext);
        // The hour is read before and after opening, so a run that crosses an hour change still
        // passes.
        assertTrue(hour.equals(before) || hour.equals(hourNow()));
        assertEquals(View.VISIBLE, clock.findViewById(R.id.sec).getVisibility());

        // Tapping the centre switches to PIN entry: both readouts show 00 and the second hand
        // hides.
        clock.findViewById(R.id.clockcenter).performClick();
        assertEquals("00", text(clock, R.id.hourtext));
        assertEquals("00", text(clock, R.id.mintext));
        assertEquals(View.GONE, clock.findViewById(R.id.sec).getVisibility());

        enter(clock, 93, 15);
        assertEquals(MainActivity.class.getName(), next(clock));
        assertTrue(clock.isFinishing());
    }

    @Test
    public void wrongPinResetsAndTenPastTenOpensTheQuestion() {
        ClockActivity clock = open(ClockActivity.class);
        clock.findViewById(R.id.clockcenter).performClick();
        // Turning the hour hand, returning it to twelve, and then turning the minute hand gives an
        // entry that is not the saved PIN; the centre tap submits it.
        turn(clock.findViewById(R.id.hour), 93);
        backToTwelve(clock.findViewById(R.id.hour));
        turn(clock.findViewById(R.id.min1), 93);
        clock.findViewById(R.id.clockcenter).performClick();
        assertEquals(clock.getString(R.string.strWrongPINPleaseTryAgain), ShadowToast.getTextOfLatestToast());
        assertEquals("00", text(clock, R.id.hourtext));
        // A wrong PIN puts the hour hand back to rotation 0, starts no activity and keeps the
        // screen open.
        assertEquals(0f, clock.findViewById(R.id.hour).getRotation(), 0f);
        assertNull(next(clock));
        assertFalse(clock.isFinishing());

        enter(clock, 300, 10);
        assertEquals(SecurityQuestionForgetActivity.class.getName(), next(clock));
    }

    @Test
    public void chosenThemeColoursTheClock() {
        int color = app().getColor(R.color.colorPrimary5);
        prefs().edit().putInt("pref_selected_app_number", 5).putInt("pref_selected_app_color", color).commit();
        ClockActivity clock = open(ClockActivity.class);
        // The background is the saved colour passed through adjustColor with factor 3.8, and the
        // theme's colorPrimary equals the saved colour unchanged.
        assertEquals(AppUtils.adjustColor(color, 3.8f),
                ((ColorDrawable) clock.findViewById(R.id.layMain).getBackground()).getColor());
        TypedValue primary = new TypedValue();
        clock.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(color, primary.data);
    }
}
