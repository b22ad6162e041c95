package com.lorrotia.erezmobile;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the activity's display in dp, measured once when the object is made.
 */
public class ScreenUtility {

    private final float dpWidth;
    private final float dpHeight;

    public ScreenUtility(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        dpWidth = outMetrics.widthPixels / outMetrics.density;
        dpHeight = outMetrics.heightPixels / outMetrics.density;
    }

    public float getDpWidth() {
        return dpWidth;
    }

    public float getDpHeight() {
        return dpHeight;
    }
}
