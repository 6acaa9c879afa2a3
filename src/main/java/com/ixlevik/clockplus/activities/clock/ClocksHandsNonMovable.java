package com.ixlevik.clockplus.activities.clock;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The hands of the PIN setup and change screens. They behave as ClocksHands.
 */
public class ClocksHandsNonMovable extends ClocksHands {

    public ClocksHandsNonMovable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
