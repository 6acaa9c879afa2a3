/*
 * Helpers shared by the screen tests, all working on the Robolectric application and its
 * "preferences" file. open builds and sets up an activity, and stopped also lets its clock settle.
 * next and follow read the intent an activity started, and follow builds the next screen from it.
 * turn, backToTwelve and enter drive the PIN clock with touch events, measuring angles in degrees
 * clockwise from 12, with 6 degrees to a minute.
 */
package com.ixlevik.clockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevik.clockplus.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

final class Screens {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * The explicit intent is the one the built activity sees from getIntent.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
    }

    /** Opens the screen and lets its clock's hands come to rest. */
    static <T extends Activity> T stopped(Class<T> screen) {
        T opened = open(screen);
        idle(250);
        return opened;
    }

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // The started intent is checked against the expected class and then reused as is, so its
        // extras reach the next screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static String next(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next one, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * idleFor advances the paused main looper's clock and runs every task that falls due within
     * that time.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String in(String language, int id) {
        // Copies the current configuration and changes only its locale, so the app's own resources
        // are left unchanged.
        Configuration config = new Configuration(app().getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return app().createConfigurationContext(config).getString(id);
    }

    /** Drags the hand through the clock face, as a finger does, to the given degrees from 12. */
    static void turn(View hand, double degrees) {
        // Events go to the parent face because the coordinates are in its space. DOWN starts at
        // the hand's current angle, so the drag begins on the hand itself.
        ViewGroup face = (ViewGroup) hand.getParent();
        long t = SystemClock.uptimeMillis();
        face.dispatchTouchEvent(touch(hand, MotionEvent.ACTION_DOWN, hand.getRotation(), t));
        face.dispatchTouchEvent(touch(hand, MotionEvent.ACTION_MOVE, degrees, t));
        face.dispatchTouchEvent(touch(hand, MotionEvent.ACTION_UP, degrees, t));
    }

    private static MotionEvent touch(View hand, int action, double degrees, long time) {
        // The point lies 0.46 of the hand's width from its pivot along the angle. 0 degrees is
        // straight above the pivot and 90 straight to its right, since x grows with sin and y
        // shrinks with cos.
        double r = hand.getWidth() * 0.46, a = Math.toRadians(degrees);
        return MotionEvent.obtain(time, time, action, (float) (hand.getLeft() + hand.getPivotX() + r * Math.sin(a)),
                (float) (hand.getTop() + hand.getPivotY() - r * Math.cos(a)), 0);
    }

    /** Turns the hour hand on by exactly 270 degrees: from 3 o'clock to 12. */
    static void backToTwelve(View hour) {
        // These coordinates are in the hand's own rotated frame, so 50 pixels left of the pivot
        // points at 12 only when the hand sits at 3 o'clock.
        hour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, hour.getPivotX() - 50, hour.getPivotY(), 0));
        hour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, hour.getPivotX() - 50, hour.getPivotY(), 0));
    }

    static void enter(Activity a, double hourDegrees, int minutes) {
        turn(a.findViewById(R.id.hour), hourDegrees);
        // Each minute is 6 degrees, and the extra 3 puts the finger mid-minute, away from a
        // boundary: 20 minutes gives 123 degrees.
        turn(a.findViewById(R.id.min1), minutes * 6 + 3);
        a.findViewById(R.id.clockcenter).performClick();
    }
}
