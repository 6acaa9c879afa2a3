package com.ixlevik.clockplus.activities.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One hand of the clock face. The view is a square centred on the face and turns about its
 * centre; its drawable points to 12 at rotation 0, so the rotation in degrees is the hand's
 * position, which the PIN screens read back.
 */
public class ClocksHands extends View {

    private static final int HOUR = 0;
    private static final int MINUTE = 1;
    private static final int SECOND = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updater;
    private Drawable hand;

    public ClocksHands(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs the hand at the current time, refreshed every period ms, and writes the hour (00-11)
     * into text.
     */
    public void startHourHand(long period, Drawable drawable, TextView text) {
        start(HOUR, period, drawable, text);
    }

    public void startMinuteHand(long period, Drawable drawable, TextView text) {
        start(MINUTE, period, drawable, text);
    }

    public void startSecondHand(long period, Drawable drawable) {
        start(SECOND, period, drawable, null);
    }

    /**
     * Stops the updates and points the hand to 12, where PIN entry starts.
     */
    public void resetHourHand(Drawable drawable) {
        reset(drawable);
    }

    public void resetMinuteHand(Drawable drawable) {
        reset(drawable);
    }

    private void start(final int field, final long period, Drawable drawable, final TextView text) {
        stop();
        setHand(drawable);
        updater = new Runnable() {
            @Override
            public void run() {
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY) % 12;
                int minute = now.get(Calendar.MINUTE);
                int second = now.get(Calendar.SECOND);
                int value;
                if (field == HOUR) {
                    value = hour;
                    setRotation(hour * 30 + minute / 2f);
                } else if (field == MINUTE) {
                    value = minute;
                    setRotation(minute * 6);
                } else {
                    value = second;
                    setRotation(second * 6);
                }
                if (text != null) {
                    text.setText(value < 10 ? "0" + value : String.valueOf(value));
                }
                handler.postDelayed(this, period);
            }
        };
        updater.run();
    }

    private void reset(Drawable drawable) {
        stop();
        setHand(drawable);
        setRotation(0);
    }

    private void stop() {
        if (updater != null) {
            handler.removeCallbacks(updater);
            updater = null;
        }
    }

    private void setHand(Drawable drawable) {
        hand = drawable;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // No updates are left posted once the screen is gone.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hand != null) {
            // The drawable fills the largest square centred in the view.
            int size = Math.min(getWidth(), getHeight());
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            hand.setBounds(left, top, left + size, top + size);
            hand.draw(canvas);
        }
    }
}
