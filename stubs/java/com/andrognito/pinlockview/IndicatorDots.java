package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the PinLockView library's (com.andrognito.pinlockview) IndicatorDots, written from
 * this app's calls: a row of one dot per PIN digit, the entered ones filled. Driven by the
 * PinLockView it is attached to.
 */
public class IndicatorDots extends LinearLayout {

    public static final class IndicatorType {
        /** Each dot grows in as it fills. */
        public static final int FILL_WITH_ANIMATION = 2;

        private IndicatorType() {}
    }

    private int indicatorType; // 0: dots fill without animation
    private int color = Color.WHITE;
    private int filled;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setIndicatorType(int type) {
        indicatorType = type;
    }

    void setPinLength(int pinLength) {
        removeAllViews();
        // Dots are a fixed 14dp wide with 7dp side margins here; the library takes their size and
        // spacing from the dotDiameter and dotSpacing XML attributes, which this stub ignores.
        int size = Math.round(14 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinLength; i++) {
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), lp);
        }
        filled = 0;
        updateDots(0);
    }

    void setDotColor(int color) {
        this.color = color;
        updateDots(filled);
    }

    void updateDots(int length) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), color);
            if (i < length) {
                shape.setColor(color);
            }
            dot.setBackground(shape);
            if (i >= filled && i < length && indicatorType == IndicatorType.FILL_WITH_ANIMATION) {
                dot.setScaleX(0f);
                dot.setScaleY(0f);
                dot.animate().scaleX(1f).scaleY(1f).setDuration(150);
            }
        }
        filled = length;
    }
}
