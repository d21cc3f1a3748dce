package com.norrizo.client.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.norrizo.client.R;

/**
 * Busy indicator: a spinner on a transparent, non-cancelable window. It remembers its activity so
 * that it can be closed from any thread through that activity's UI thread.
 */
public class CustomProgressDialog extends Dialog {

    private final Activity activity;
    private final ProgressBar spinner;

    public CustomProgressDialog(Activity activity, int gravity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(gravity);
        setCancelable(false);
        spinner = (ProgressBar) findViewById(R.id.customProgressSpinner);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Places the window and fades the spinner in.
     */
    public void animateStart(int gravity) {
        getWindow().setGravity(gravity);
        spinner.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        spinner.startAnimation(fadeIn);
    }

    public void animateStop() {
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }
}
