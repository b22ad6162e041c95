package com.quametia.loadingbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the LoadingButton library (com.quametia.loadingbutton), written from this app's
 * calls: a clickable bar that shows its text, or while loading a spinner and the loading text.
 * The changes slide in from the side set with setAnimationInDirection (1: from the left,
 * otherwise from the right); the spinner fades out. Its layout, ids, dimen and string come from
 * the library's R in src/main/java; the animations are taken from the app's R, because the
 * library R's anim ids are not the ones aapt gives them.
 */
public class LoadingButton extends LinearLayout {

    private final ProgressBar progress;
    private final TextView textView;
    private String text = "";
    private String loadingText;
    private int animationInDirection;
    private boolean loading;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        inflate(context, R.layout.view_loading_button, this);
        progress = findViewById(R.id.pb_progress);
        textView = findViewById(R.id.pb_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_default_size));
        loadingText = getResources().getString(R.string.default_loading);
    }

    public void setAnimationInDirection(int direction) {
        animationInDirection = direction;
    }

    public void setText(String text) {
        this.text = text;
        if (!loading) {
            textView.setText(text);
        }
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
        if (loading) {
            textView.setText(loadingText);
        }
    }

    public void showLoading() {
        if (loading) {
            return;
        }
        loading = true;
        textView.setText(loadingText);
        textView.startAnimation(AnimationUtils.loadAnimation(getContext(), slideIn()));
        progress.setVisibility(VISIBLE);
        progress.startAnimation(AnimationUtils.loadAnimation(getContext(), slideIn()));
    }

    public void stopLoading() {
        if (!loading) {
            return;
        }
        loading = false;
        progress.startAnimation(AnimationUtils.loadAnimation(getContext(), com.lorrotia.erezmobile.R.anim.fade_out));
        progress.setVisibility(GONE);
        textView.setText(text);
        textView.startAnimation(AnimationUtils.loadAnimation(getContext(), slideIn()));
    }

    private int slideIn() {
        return animationInDirection == 1 ? com.lorrotia.erezmobile.R.anim.slide_in_left : com.lorrotia.erezmobile.R.anim.slide_in_right;
    }
}
