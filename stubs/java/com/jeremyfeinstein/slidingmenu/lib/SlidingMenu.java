package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), written from this app's
 * calls. The menu does not slide: attachToActivity wraps the window (or content) in this layout,
 * setMenu's layout sits over one side, screen width minus the behind offset wide, and
 * toggle()/showContent() show and hide it. Touch mode and fade degree are only kept.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private final LinearLayout behind;
    private final View shadow;
    private final FrameLayout menuFrame;
    private int touchModeAbove;
    private int behindOffset;
    private float fadeDegree;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new LinearLayout(activity);
        shadow = new View(activity);
        menuFrame = new FrameLayout(activity);
        behind.addView(menuFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        behind.addView(shadow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    /** LEFT or RIGHT: the side the menu covers; its shadow falls on the content side. */
    public void setMode(int mode) {
        ((LayoutParams) behind.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        behind.removeView(shadow);
        behind.addView(shadow, mode == RIGHT ? 0 : 1);
        requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /** The width of content left uncovered by the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /**
     * Moves the window's root view (SLIDING_WINDOW: the menu also covers the action bar) or the
     * content view (SLIDING_CONTENT, after setContentView) into this layout, in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View child = parent.getChildAt(0);
        if (child != null) {
            parent.removeView(child);
            addView(child, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // the menu covers the content, so it gets the window's background
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        menuFrame.setBackground(a.getDrawable(0));
        a.recycle();
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    public void toggle() {
        behind.setVisibility(isMenuShowing() ? GONE : VISIBLE);
    }

    public void showContent() {
        behind.setVisibility(GONE);
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        menuFrame.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
