package com.ixlevik.clockplus.activities.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dot at the centre of the clock face. It lies above the hands, and a tap on it starts and
 * ends PIN entry.
 */
public class ClockCenterPoint extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockCenterPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#37474F"));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The whole view takes the tap; the dot drawn is half its size.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
