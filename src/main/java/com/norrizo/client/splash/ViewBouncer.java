package com.norrizo.client.splash;

import android.animation.ObjectAnimator;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.BounceInterpolator;

/**
 * Draws attention to a view: it jumps up and bounces back into place. Used on an input that was
 * refused and on a button pressed on the user's behalf.
 */
public class ViewBouncer {

    private static final int BOUNCE_DURATION = 800;
    private static final float BOUNCE_HEIGHT_DP = 20;

    private final View view;

    public ViewBouncer(View view) {
        this.view = view;
    }

    /**
     * Must be called on the UI thread.
     */
    public void bounce() {
        if (view == null)
            return;

        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BOUNCE_HEIGHT_DP,
                view.getResources().getDisplayMetrics());

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -height, 0f);
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(BOUNCE_DURATION);
        animator.start();
    }
}
